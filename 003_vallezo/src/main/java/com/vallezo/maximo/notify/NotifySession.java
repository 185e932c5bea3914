/*
 * Represents one notification-service session record and owns its child catalog and resource rows:
 * deletes and undeletes cascade to SESSIONCATALOG and SESSIONRESOURCE, and every save stamps the
 * node and host that wrote it. Catalog download takes two steps in order: generateCatalogDB finds
 * the newest matching CATALOG resource and passes this session's SESSIONKEY to its addToSession,
 * then repeated getNextCatalogDBFragment calls read that resource's Base64-decoded DATA in pieces
 * of up to 256 KB. The read position lives in the OFFSET column of the matching ISSESSIONRESOURCE
 * row, so progress survives between calls. Once the last piece is read, the resource is removed
 * from the session.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.util.codec.Base64;
import com.vallezo.maximo.notify.xml.ProfileResource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * psdi.mbo.Mbo extension that represents a user Session with the notification
 * service
 */
public class NotifySession extends Mbo implements NotifySessionRemote {
	/**
	 * Generated serial version ID.
	 */
	private static final long serialVersionUID = 649485473400684894L;

	/**
	 * Set up the instance, as required by psdi.mbo.Mbo.
	 * 
	 * @param ms
	 *            the MboSet that is the owner of this MBO
	 * @throws RemoteException
	 *             in case of networking issues
	 */
	public NotifySession(MboSet ms) throws RemoteException {
		super(ms);
	}

	@Override
	public void init() throws MXException {
		super.init();

		// PROFILEDISPLAY is locked against edits on every instance as soon as it is initialised.
		setFieldFlag("PROFILEDISPLAY", MboConstants.READONLY, true);
	}

	@Override
	protected void save() throws MXException, RemoteException {
		// Written on each save, so NODE and HOSTNAME record the server that last saved the row
		// rather than the one that created it.
		this.setValue("NODE", MXServer.getMXServer().getName());
		this.setValue("HOSTNAME", MXServer.getMXServer().getRegistryHostName());

		super.save();
	}

	@Override
	public void delete(long accessModifier) throws RemoteException, MXException {
		super.delete(accessModifier);

		// Children are marked for deletion with the same access modifier as the session itself.
		DeleteTransactable
				.resetDeleteAll(this.getMboSet("SESSIONCATALOG"), accessModifier);

		DeleteTransactable.resetDeleteAll(
				this.getMboSet("SESSIONRESOURCE"), accessModifier);
	}

	@Override
	public void undelete() throws MXException, RemoteException {
		super.undelete();

		this.getMboSet("SESSIONCATALOG").undeleteAll();
		this.getMboSet("SESSIONRESOURCE").undeleteAll();
	}

	@Override
	public void removeCatalog(String notifynum, String catalog)
			throws RemoteException, MXException {
		// Rows are matched on this session's unique ID plus notify number and catalog name; reset
		// applies the new where clause before deleteAll marks every match.
		SqlFormat sqlf = new SqlFormat(
				"sessionid = :1 and notifynum = :2 and catalog = :3");
		sqlf.setLong(1, this.getUniqueIDValue());
		sqlf.setObject(2, "ISSESSIONCATALOG", "NOTIFYNUM", notifynum);
		sqlf.setObject(3, "ISSESSIONCATALOG", "CATALOG", catalog);

		MboSetRemote sessionCatalogSet = this.getMboSet("$issessioncatatlog",
				"ISSESSIONCATALOG", sqlf.format());

		sessionCatalogSet.reset();
		sessionCatalogSet.deleteAll();
	}

	/**
	 * Reads the next fragment (up to 256 KB) of the catalog database for this
	 * session and advances the stored offset.
	 */
	@Override
	public ProfileResource getNextCatalogDBFragment(String notifyNum,
			String catalog, String langCode) throws MXException,
			RemoteException {
		MboSetRemote sessionResourceSet = null;

		try {
			// Queried as the system user, so the lookup does not depend on the caller's own
			// access.
			sessionResourceSet = MXServer.getMXServer().getMboSet(
					"ISSESSIONRESOURCE",
					MXServer.getMXServer().getSystemUserInfo());

			SqlFormat sqlf = new SqlFormat(
					"sessionid = :1 and notifyresourceid in (select notifyresourceid from isnotifyresource where notifyid = (select notifyid from isnotify where notifynum = :2) and name = :3 and resourcetype = :4 and langcode = :5)");
			sqlf.setLong(1, this.getUniqueIDValue());
			sqlf.setObject(2, "ISNOTIFY", "NOTIFYNUM", notifyNum);
			sqlf.setObject(3, "ISNOTIFYRESOURCE", "NAME", catalog);
			sqlf.setObject(4, "ISNOTIFYRESOURCE", "RESOURCETYPE", "CATALOG");
			sqlf.setObject(5, "ISNOTIFYRESOURCE", "LANGCODE", langCode);

			sessionResourceSet.setWhere(sqlf.format());

			if (!sessionResourceSet.isEmpty()) {
				NotifySessionResourceRemote resource = (NotifySessionResourceRemote) sessionResourceSet
						.getMbo(0);

				MboSetRemote resourceSet = resource.getMboSet("NOTIFYRESOURCE");

				if (!resourceSet.isEmpty()) {
					NotifyResourceRemote notifyResource = (NotifyResourceRemote) resourceSet
							.getMbo(0);

					String data = notifyResource.getString("DATA");

					byte[] bytes = Base64.decodeBase64(data);

					ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
					bais.skip(resource.getOffset());

					int length = 256 * 1024;

					byte[] result = new byte[length];

					// read returns -1 when the stored offset is already at the end of the data;
					// clamping to 0 then yields an empty fragment.
					int res = Math.max(bais.read(result), 0);

					if (res < length) {
						byte[] tmp = new byte[res];

						System.arraycopy(result, 0, tmp, 0, res);

						result = tmp;
					}

					ProfileResource pr = new ProfileResource(bytes.length,
							resource.getOffset(), result.length, result);

					// Example: 614400 decoded bytes are served as 262144, 262144, then a trimmed
					// 90112, after which the offset equals the length and the resource leaves the
					// session instead of having the offset saved. If decoding yields no bytes, the
					// single empty fragment already reaches the end and the resource is removed at
					// once.
					long newOffSet = resource.getOffset() + result.length;

					if (newOffSet == bytes.length) {
						notifyResource.removeFromSession(this
								.getString("SESSIONKEY"));
					} else {
						resource.setOffset(newOffSet);

						sessionResourceSet.save();
					}

					return pr;
				}
			}
		} catch (IOException ioe) {
			// An IOException is logged and the method falls through to return null; the finally
			// block closes the set on every path, including the successful return.
			NotifyConstants.INFORMER_LOGGER.error(ioe);
		} finally {
			NotifyUtil.closeAndCleanup(sessionResourceSet);
		}
		return null;
	}

	/**
	 * Adds the newest matching catalog resource to this session.
	 * 
	 * @return true if a matching resource was found
	 */
	@Override
	public boolean generateCatalogDB(String notifyNum, String catalog,
			String langCode) throws MXException, RemoteException {
		MboSetRemote resourceSet = null;

		try {
			resourceSet = MXServer.getMXServer().getMboSet("ISNOTIFYRESOURCE",
					MXServer.getMXServer().getSystemUserInfo());

			// Sorting by version descending makes getMbo(0) the newest version; older matches are
			// ignored.
			SqlFormat sqlf = new SqlFormat(
					"notifyid = (select notifyid from isnotify where notifynum = :1) and name = :2 and resourcetype = :3 and langcode = :4");
			sqlf.setObject(1, "ISNOTIFY", "NOTIFYNUM", notifyNum);
			sqlf.setObject(2, "ISNOTIFYRESOURCE", "NAME", catalog);
			sqlf.setObject(3, "ISNOTIFYRESOURCE", "RESOURCETYPE", "CATALOG");
			sqlf.setObject(4, "ISNOTIFYRESOURCE", "LANGCODE", langCode);

			resourceSet.setWhere(sqlf.format());
			resourceSet.setOrderBy("version desc");

			if (resourceSet.isEmpty()) {
				return false;
			} else {
				NotifyResourceRemote resource = (NotifyResourceRemote) resourceSet
						.getMbo(0);
				resource.addToSession(this.getString("SESSIONKEY"));

				return true;
			}
		} finally {
			NotifyUtil.closeAndCleanup(resourceSet);
		}
	}
}
