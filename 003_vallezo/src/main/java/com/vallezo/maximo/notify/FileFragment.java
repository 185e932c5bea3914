package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.err.InformerException;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.attachment.IAttachmentService;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Implementation of the MBO to represent the <code>NOTIFYFILEFRAG</code>
 * object.
 * 
 */
public class FileFragment extends Mbo implements FileFragmentRemote {

	private static final long serialVersionUID = 9105993641629803150L;
	
	/**
	 * Assigned in init(), so it is null until init() has run.
	 */
	private IAttachmentService attachmentService;

	/**
	 * @param ms
	 * @throws RemoteException
	 */
	public FileFragment(MboSet ms) throws RemoteException {
		super(ms);
	}

	/* (non-Javadoc)
	 * @see psdi.mbo.Mbo#init()
	 */
	@Override
	public void init()
		throws MXException
	{
		super.init();
		// Retrieve the file type attachment service
		attachmentService = IAttachmentService.getInstance();
	}

	/* (non-Javadoc)
	 * @see psdi.mbo.Mbo#add()
	 */
	@Override
	public void add() throws MXException, RemoteException {
		super.add();
		// The creation date comes from the server clock, not the client's.
		this.setValue("CREATEDATE", 
				MXServer.getMXServer().getDate());
	}

	/**
	 * Delegate to {@link IAttachmentService#getPreparedDestinationPath(MboRemote)}
	 * to get the destination path for this file fragment.
	 */
	@Override
	public String getPreparedDestinationPath() throws RemoteException {
		return attachmentService.getPreparedDestinationPath(this);
	}

	@Override
	public long writeFile() throws RemoteException, MXException {
		// Computed once, so the write and the DOCINFO record point at the same path.
		final String destinationFilePath = this.getPreparedDestinationPath();
		try {
			// The file is written before DOCINFO is created, so a failed write leaves no DOCINFO
			// record behind.
			this.writeFile(destinationFilePath);
			return createDocInfo(destinationFilePath);
		} catch (IOException e) {
			// Only IOException is wrapped here; an MXException from createDocInfo passes through
			// unchanged.
			throw new InformerException("fileFragmentIOError", 
					new String[] {String.format("Failed to write to the destination file %s", this.getPreparedDestinationPath())}, 
					e);
		}
		
	}
	
	/**
	 * @see IAttachmentService#writeFile(String, MboRemote)
	 */
	@Override
	public void writeFile(final String destinationFilePath) 
			throws IOException {

		attachmentService.writeFile(destinationFilePath, this);
		
	}

	@Override
	public long moveFileToDestinationFilePath(
			final String currentFilePath)
			throws RemoteException, MXException {
		// DOCINFO points at the path returned by the service after the move, not at
		// currentFilePath.
		return createDocInfo(
				attachmentService.moveFileToDestinationFilePath(currentFilePath, this));
	}

	/**
	 * <p>Creates the $docinfo entry that points to the specified 
	 * {@code filePath}.  This will be created from the details of
	 * this file fragment (one per fragment for now).</p>   
	 * 
	 * <p>The value for the name of the {@code DOCINFO} is taken from the filename
	 * if the maximum size for the field can accommodate the name, else it is 
	 * a String representation of {@link System#currentTimeMillis()}.</p>
	 * 
	 * @param filePath
	 * @throws RemoteException
	 * @throws MXException
	 */
	private long createDocInfo(final String filePath) throws RemoteException, MXException {
		File f = new File(filePath);
		MboSetRemote docinfoSet = getMboSet("$docinfo", "DOCINFO");
		MboRemote doc = docinfoSet.add();
		// Names up to the field length are kept. Longer ones are replaced by the millisecond time,
		// cut to fit: with a length of 8, "attachment.pdf" (14 characters) becomes the first 8
		// digits of the 13-digit millisecond count.
		int len = docinfoSet.getMboSetInfo().getMboValueInfo("DOCUMENT").getLength();
		if (len < f.getName().length()) {
			String newName = String.valueOf(System.currentTimeMillis());
			if (newName.length() > len) {
				newName = newName.substring(0, len);
			}
			doc.setValue("DOCUMENT", newName);
		} else {
			doc.setValue("DOCUMENT", f.getName());
		}	
		
		doc.setValue("DESCRIPTION", this.getString("DESCRIPTION"));
		doc.setValue("DOCTYPE", this.getString("DOCTYPE"));
		// The internal URLTYPE value FILE is translated into this system's external value for that
		// type.
		doc.setValue("URLTYPE", 
				MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("URLTYPE", "FILE", doc));
		// NEWURLNAME and URLNAME are both set to the same path.
		doc.setValue("NEWURLNAME", filePath);
		doc.setValue("URLNAME", filePath);
		docinfoSet.save();
		if(NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
			NotifyConstants.INFORMER_LOGGER.debug("Created DOCINFO " + doc.getString("DOCUMENT") + 
					" for file " + filePath);
		}
		return doc.getUniqueIDValue();
	}

}
