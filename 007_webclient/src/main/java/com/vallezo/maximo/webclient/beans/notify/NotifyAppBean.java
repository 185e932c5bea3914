/*
 * Backs the notification-profile application screen: toolbar actions, upload dialogs and
 * confirmation prompts all run here against the current profile record. Confirmations use the
 * framework's yes/no pattern. A method throws MXApplicationYesNoCancelException to show a prompt,
 * and the framework calls the same method again, where getUserInput returns the answer. State that
 * must survive between the two calls is kept in fields: the last imported application, and the
 * parsed configuration export. Uploads are read with MPFormData, limited by the source control's
 * maxfilesize, and spooled to temporary files that are deleted afterwards. Activation, SQLite
 * generation and preload all depend on the profile's ISCATALOG rows being initialized.
 */
package com.vallezo.maximo.webclient.beans.notify;

import com.vallezo.maximo.notify.CatalogRemote;
import com.vallezo.maximo.notify.NotifyRemote;
import com.vallezo.maximo.notify.NotifyService;
import com.vallezo.maximo.notify.queue.catalog.EvalContext;
import com.vallezo.maximo.notify.queue.catalog.EvalFlags;
import com.vallezo.maximo.notify.queue.notification.JobSpecUserExpand;
import com.vallezo.maximo.notify.queue.notification.NotificationJobManager;
import com.vallezo.maximo.notify.util.IOUtils;
import com.vallezo.maximo.notify.util.InformerClassUtils;
import com.vallezo.maximo.notify.util.InformerObjectSerializer;
import com.vallezo.maximo.notify.util.License;
import com.vallezo.maximo.notify.util.LicenseManager;
import com.vallezo.maximo.notify.util.MboUtil;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.util.PropUtils;
import com.vallezo.maximo.notify.util.codec.Base64;
import com.vallezo.maximo.notify.xml.AppManifest;
import com.vallezo.maximo.notify.xml.NotifyXMLUtils;
import com.vallezo.maximo.notify.xml.export.NotifyExport;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.codec.binary.Base64OutputStream;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.ResultsBean;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.MPFormData;
import psdi.webclient.system.controller.UploadFile;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.session.WebClientSession;

public class NotifyAppBean extends AppBean
{
	/**
	 * Shared job manager singleton; REFRESH adds expansion jobs to it for the current profile.
	 */
	private final NotificationJobManager notificationJobManager = NotificationJobManager.INSTANCE;
	
	/**
	 * Parsed configuration kept across calls of importcfg. After the missing-command prompt, the
	 * re-invoked call can skip parsing and import this stored object. It is cleared once the
	 * import has run.
	 */
	private NotifyExport export = null;
	
	/**
	 * These four fields remember the deployment saved by the first pass of importapplication, so
	 * the answer pass can act on it; lastID of -1 means none. All four are reset after either
	 * answer.
	 */
	private String lastType = null;
	private String lastVersion = null;
	private long lastID = -1;
	private String lastAppName = null;

	public NotifyAppBean()
	{
	}
	
	/**
	 * Asks for confirmation, then queues a user-expand job for this profile's unique id and wakes
	 * the NOTIFY service's queue. It then refreshes the active notifications table so new entries
	 * can appear. Always returns 1.
	 */
	public int REFRESH() throws RemoteException, MXException
	{
		UserInfo userInfo = getMbo().getUserInfo();
        if (userInfo.isInteractive())
        {
            //yesno kludge
    	    int iUserInput = MXApplicationYesNoCancelException.getUserInput("informer.REFRESH()", MXServer.getMXServer(), userInfo);
    	    // NULL means no answer yet, so the prompt is raised and this method is called again
    	    // with the user's choice; NO and CANCEL leave without queuing anything.
    	    // Non-interactive sessions skip the prompt and go straight to queuing.
    	    switch (iUserInput)
    	    {
    	    	case MXApplicationYesNoCancelException.YES:
    	    		break;
    	    	case MXApplicationYesNoCancelException.NO:
    	    			return 1;
    	    	case MXApplicationYesNoCancelException.CANCEL:
    	      		return 1;
    	    	case MXApplicationYesNoCancelException.NULL:
    	    		throw new MXApplicationYesNoCancelException("informer.REFRESH()", "informer", "confirmRefresh");
    	    }
        }
        
        notificationJobManager.enqueue(new JobSpecUserExpand(getMbo().getUniqueIDValue()));

    	((NotifyService) MXServer.getMXServer().lookup("NOTIFY")).wakeQueue();
        
        // The table bean exists only when the current page contains it, hence the null check.
        final DataBean table = app.getDataBean("active_notifications");
        if (table != null)
            table.refreshTable();                
		
		return 1;
	}
	
	/**
	 * After confirmation, preloads every catalog of this profile whose PRELOAD flag is set, then
	 * reports that preload has started. The prompt handling is the same as in REFRESH.
	 */
	public int REPRELOAD() throws RemoteException, MXException
	{
		UserInfo userInfo = getMbo().getUserInfo();
        if (userInfo.isInteractive())
        {
            //yesno kludge
    	    int iUserInput = MXApplicationYesNoCancelException.getUserInput("informer.REPRELOAD()", MXServer.getMXServer(), userInfo);
    	    switch (iUserInput)
    	    {
    	    	case MXApplicationYesNoCancelException.YES:
    	    		break;
    	    	case MXApplicationYesNoCancelException.NO:
    	    			return 1;
    	    	case MXApplicationYesNoCancelException.CANCEL:
    	      		return 1;
    	    	case MXApplicationYesNoCancelException.NULL:
    	    		throw new MXApplicationYesNoCancelException("informer.REPRELOAD()", "informer", "confirmPreRefresh");
    	    }
        }

		MboSetRemote catalogSet = getMbo().getMboSet("CATALOG");
		
		// One context flagged USER_WAITING is shared by every preload call in the loop below.
		final EvalContext evalContext = new EvalContext()
				.setFlag(EvalFlags.USER_WAITING);
		
		for(MboRemote mbo = catalogSet.moveFirst(); mbo != null; mbo = catalogSet.moveNext())
		{
			CatalogRemote catalog = (CatalogRemote) mbo;
			if(catalog.getBoolean("PRELOAD"))
			{
				catalog.preload(evalContext);
			}
		}
		
		// A single save after the loop writes the catalog set once, for all catalogs visited.
		catalogSet.save();
		
		String[] args = new String[]{""};
		creatingEvent.getWebClientSession().showMessageBox(creatingEvent, "informer", "preloadStarted" , args);
		
		return 1;

	}
	
	/**
	 * New profiles can only be created under a valid license; a missing license counts as invalid.
	 */
	public int INSERT() throws RemoteException, MXException
	{
		License lic = LicenseManager.INSTANCE.getLicense();
		if(lic == null || !lic.isValid())
			throw new MXApplicationException("informer", "invalidLicense");
		
		return super.INSERT();
	}

	/**
	 * Same license rule as INSERT. When a results bean exists and hasTableData is not set, it runs
	 * the save check. If that check passes, it switches to the list tab and opens the import
	 * dialog.
	 */
	public int IMPORT() throws RemoteException, MXException
	{
		License lic = LicenseManager.INSTANCE.getLicense();
		if(lic == null || !lic.isValid())
			throw new MXApplicationException("informer", "invalidLicense");
		
		if (this.resultsBean == null || this.hasTableData)
            return 1;
        
        boolean ok = saveYesNoInteractionCheck();

        if (ok){
            gotoTab(this.clientSession, "list");
            this.clientSession.loadDialog("import");
        }
        return 1;
	}

    /**
     * Two-pass import of an application archive (.zip with manifest.xml, an icon PNG and an .ipa
     * or .apk). The first pass saves an ISAPPDEPLOY row, remembers it in the last* fields and
     * throws the setUploadActive prompt. On YES, that row becomes the only active one among
     * deployments of the same name and type for this profile. On NO, active flags are left
     * unchanged. Both answers show the appimported message and clear the fields.
     */
    public int importapplication() throws RemoteException, MXException
    {
 		UserInfo userInfo = getMbo().getUserInfo();
        if (userInfo.isInteractive())
        {
            //yesno kludge
    	    int iUserInput = MXApplicationYesNoCancelException.getUserInput("informer.importapplication()", MXServer.getMXServer(), userInfo);
    	    // Only YES and NO are handled. Any other value, including the first call when no
    	    // answer exists yet, continues to the upload handling below.
    	    switch (iUserInput)
    	    {
    	    	case MXApplicationYesNoCancelException.YES:
    	    		{
						MboSetRemote appSet = getMXSession().getMboSet("ISAPPDEPLOY");
						
						// Matches every version of the same application name and type under this
						// profile.
						SqlFormat sqlf = new SqlFormat("notifyid = :1 and name = :2 and type = :3");
						sqlf.setLong(1, getMbo().getUniqueIDValue());
						sqlf.setObject(2, "ISAPPDEPLOY", "NAME", lastAppName);
						sqlf.setObject(3, "ISAPPDEPLOY", "TYPE", lastType);
						
						appSet.setWhere(sqlf.format());
						appSet.reset();
						
						for(MboRemote app = appSet.moveFirst(); app != null; app = appSet.moveNext())
						{
							// Example: versions 3, 4 and 5 exist and lastID is the id of version
							// 5; after this loop only version 5 has ACTIVE true.
							app.setValue("ACTIVE", app.getUniqueIDValue() == lastID);
						}
						
						appSet.save();
						
						String[] args = new String[]{
								lastType, lastAppName, lastVersion
						};
						creatingEvent.getWebClientSession().showMessageBox(creatingEvent, "informer", "appimported" , args);
						
						lastType = null;
						lastVersion = null;
						lastID = -1;
						lastAppName = null;
		    			return 1;
    	    		}
    	    	case MXApplicationYesNoCancelException.NO:
    	    		{
						String[] args = new String[]{
								lastType, lastAppName, lastVersion
						};
						creatingEvent.getWebClientSession().showMessageBox(creatingEvent, "informer", "appimported" , args);
						
						lastType = null;
						lastVersion = null;
						lastID = -1;
						lastAppName = null;
		      		return 1;
    	    		}
    	    }
        }
    	
    	WebClientSession wcs = getCreator().getWebClientSession();
    	WebClientEvent wce = wcs.getCurrentEvent();
    	HttpServletRequest request = wcs.getRequest();
    	
    	MPFormData mpData = null;
    	ZipFile zip = null; 
    	File tmpFile = null;
    	
    	try
    	{
    		// A request that is not multipart does no work and the method returns 1.
    		if (MPFormData.isRequestMultipart(request))
    		{
    			try {
    				ControlInstance uploadfileControl  = wce.getSourceControlInstance();
    				int maxfilesize = Integer.parseInt(uploadfileControl.getProperty("maxfilesize"));
    				mpData = new MPFormData(request,maxfilesize);
    			}
    			catch(MXException mxe)
    			{
    				// A failed upload parse becomes a warning; mpData stays null and the method
    				// returns 1.
    				wcs.addWarning(mxe);
    			}
    			if (mpData == null)
    				return 1;
    				
    			String fName = "";
    			
    			fName = mpData.getFullFileName();
    			// An empty full file name means no file was chosen; the user gets the nouploadfile
    			// message and the method returns 0.
    			if (!fName.equals(""))
    			{
    				UploadFile uf = new UploadFile(
    						mpData.getFileName(),
    						mpData.getFullFileName(),
    						mpData.getFileContentType(),
    						mpData.getFileOutputStream()
    						);
    		        
    				if (uf != null)
    				{
    					//application archive is a zip
    					if(!uf.getFileName().endsWith(".zip"))
    					{
    						throw new MXApplicationException("informer", "invalidAppFile", new String[]{uf.getFileName()});
    					}
    					
    					// The upload is written to a temporary file because ZipFile opens archives
    					// from the file system; the finally block closes and deletes it.
    					tmpFile = File.createTempFile("appzip", ".zip");
    					try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
    						uf.getFileOutputStream().writeTo(fos);
    					}
    					
    					zip = new ZipFile(tmpFile);
    					
    					ZipEntry ze = zip.getEntry("manifest.xml");
    					
    					Enumeration<? extends ZipEntry> entries = zip.entries();

                        // Falls back to an entry literally named ".\manifest.xml"; without either
                        // entry the archive is rejected.
                        if (ze == null) {
                            ze = zip.getEntry(".\\manifest.xml");
                            if (ze == null)
                                throw new MXApplicationException("informer", "missingManifest", new String[]{uf.getFileName()});
                        }

    					//try to read the application manifest
                        AppManifest am = (AppManifest) NotifyXMLUtils.deserializeCustom(
                                    AppManifest.class,
                                    zip.getInputStream(ze),
                                    InformerObjectSerializer.UNMARSHAL_BASIC_STREAM
                        );
    					
    					// A fresh enumeration is taken for the scan, after the manifest has been
    					// read.
    					entries = zip.entries();
    					
    					String appDataB64 = null;
    					byte[] imgData = null;
    					byte[] profileData = null;
    					
    					String appName = am.getName();
    					String type = null;
    					String releaseNotes = null;
    					String fileName = null;
    					
    					// A manifest without a non-blank name is rejected before any entry is
    					// read.
    					if(appName == null || appName.trim().length() == 0)
    					{
    						throw new MXApplicationException("informer", "missingAppName");
    					}
    					
    					// Only top-level files are used: names starting with "." or containing a
    					// slash or backslash are skipped. A later matching entry overwrites an
    					// earlier one, so with two .png files the last in archive order becomes
    					// the icon. Likewise, if both an .ipa and an .apk are present, the later
    					// one sets the data, file name and type.
    					while(entries.hasMoreElements())
    					{
    						ZipEntry entry = entries.nextElement();
    						
    						if(entry.isDirectory())
    							continue;
    						
    						String name = entry.getName();
    						if(name.startsWith(".") || name.contains("/") || name.contains("\\"))
    							continue;
    						
    						// The icon is always stored as a 48x48 PNG, whatever the source size.
    						if (name.endsWith(".png"))
    						{
    							InputStream is = zip.getInputStream(entry);
    							BufferedImage image = ImageIO.read(is);
    							ByteArrayOutputStream baos = new ByteArrayOutputStream();
    							ImageIO.write(resizeImage(image, 48, 48), "png", baos);
    							
    							imgData = baos.toByteArray();
    						}
    						else if(name.endsWith("ipa") && PropUtils.getBooleanMaxProp("informer.deploy.streamapp", false))
    						{   
    							appDataB64 = fileToB64(zip, entry);
    							fileName = name;
    							type = "IOS";
    						}
                            else if (name.endsWith("ipa"))
                            {
                                InputStream is = zip.getInputStream(entry);
                                
    							ByteArrayOutputStream baos = new ByteArrayOutputStream();
    							
    							byte buffer[] = new byte[1024];
    							int length = 0;
    							while((length = is.read(buffer)) != -1)
    								baos.write(buffer, 0 , length );
    							
    							byte[] appData = baos.toByteArray();
    							appDataB64 = Base64.encodeBase64String(appData);
    							fileName = name;
    							type = "IOS";
                            }
    						else if(name.endsWith("apk") && PropUtils.getBooleanMaxProp("informer.deploy.streamapp", false))
    						{
    							appDataB64 = fileToB64(zip, entry);
    							fileName = name;
    							type = "ANDROID";
    						}
                            else if (name.endsWith("apk"))
                            {
                                InputStream is = zip.getInputStream(entry);
                                
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                
                                byte[] buffer = new byte[1024];
                                int length = 0;
                                while ((length = is.read(buffer)) != -1) {
                                    baos.write(buffer, 0, length);
                                }
                                
                                byte[] appData = baos.toByteArray();
                                appDataB64 = Base64.encodeBase64String(appData);
                                fileName = name;
                                type = "ANDROID";
                            }
    						else if(name.endsWith("mobileprovision"))
    						{
    							InputStream is = zip.getInputStream(entry);
    							
    							byte[] data = new byte[is.available()];
    							is.read(data);
    							
    							profileData = data;
    						}
    						else if(name.endsWith(".html"))
    						{
    							BufferedReader br = new BufferedReader(new InputStreamReader(zip.getInputStream(entry)));
    							
    							String line;
    							StringBuffer sb = new StringBuffer();
    							
    							while((line = br.readLine()) != null)
    							{
    								sb.append(line).append("\n");
    							}
    							
    							releaseNotes = sb.toString();
    						}
    					}
    					
    					// An application binary and an icon are required; the provisioning profile
    					// and release notes are optional and may stay null.
    					if(appDataB64 == null)
    					{
    						//no application!
    						throw new MXApplicationException("informer", "missingApplication");
    					}
    					
    					if(imgData == null)
    					{
    						//no icon provided
    						throw new MXApplicationException("informer", "missingIcon");
    					}

						// Looks for an existing deployment with the same profile, name, type and
						// version. Re-uploading version 5 of an Android app overwrites that row; a
						// new version adds a row with its key fields set.
						MboSetRemote appSet = getMXSession().getMboSet("ISAPPDEPLOY");
						
						SqlFormat sqlf = new SqlFormat("notifyid = :1 and name = :2 and type = :3 and version = :4");
						sqlf.setLong(1, getMbo().getUniqueIDValue());
						sqlf.setObject(2, "ISAPPDEPLOY", "NAME", appName);
						sqlf.setObject(3, "ISAPPDEPLOY", "TYPE", type);
						sqlf.setInt(4, am.getVersion());
						
						appSet.setWhere(sqlf.format());
						appSet.reset();
						
						MboRemote app = null;
						
						if(appSet.isEmpty())
						{
							app = appSet.add();
							app.setValue("NAME", appName);
							app.setValue("TYPE", type);
							app.setValue("NOTIFYID", getMbo().getUniqueIDValue());
						}
						else
						{
							app = appSet.getMbo(0);
						}
						
						
						// Every field below is overwritten on re-upload. PROVISIONPROFILE receives
						// null when the archive has no mobileprovision entry.
						app.setValue("VERSIONNAME", am.getVersionname());
						app.setValue("BUNDLE", am.getBundle());
						app.setValue("DESCRIPTION", am.getDescription());
						app.setValue("TITLE", am.getTitle());
						app.setValue("ICON", imgData);
						app.setValue("APPLICATION", appDataB64); //this should be base64
						app.setValue("PROVISIONPROFILE", profileData);
						app.setValue("FILENAME", fileName);
						app.setValue("VERSION", am.getVersion());
                        // The long description is replaced only when the archive carries an .html
                        // file, so earlier notes survive an upload without one.
                        if (releaseNotes != null) {
                            app.setValue("DESCRIPTION_LONGDESCRIPTION", releaseNotes);
                        }                 
                        
						appSet.save();
						
						// These values feed the answer pass; the row is already saved at this
						// point.
						lastType = type;
						lastVersion = am.getVersionname();
						lastID = app.getUniqueIDValue();
						lastAppName = am.getName();
						
						// The prompt ends this call. The user's answer arrives in the re-invoked
						// call and is handled by the switch at the top.
						throw new MXApplicationYesNoCancelException("informer.importapplication()", "informer", "setUploadActive");
						
    				}
    			}
    			else
    			{
    				wcs.showMessageBox(wce, "jspmessages","nouploadfile", null);
    				return 0;
    			}
    		}
    	}
        catch (IOException e){
            throw new MXApplicationException("informer", "importJarError", new String[] { e.getMessage()});
        }
        catch (JAXBException e) {
            throw new MXApplicationException("informer", "importJarError", new String[] { e.getMessage()});
        }
        catch (XMLStreamException e) {
            throw new MXApplicationException("informer", "importJarError", new String[] { e.getMessage()});
        }
    	finally
    	{
    		// The zip is closed before the temporary file is deleted, and close errors are ignored
    		// so the delete still runs.
    		if(zip != null)
    		{
    			try { 
    				zip.close();
    			} catch (IOException e) {}
    		}
    		if(tmpFile != null)
    			tmpFile.delete();
    	}
		return 1;
	}
 
	
	/**
	 * Base64-encodes one archive entry by streaming it through Base64OutputStream into a temporary
	 * swap file. It then reads the encoded text back into a String. The swap file is deleted in
	 * the outer finally on every path.
	 */
	private String fileToB64(ZipFile zip, ZipEntry entry ) throws IOException
	{
		String fileB64;
		// encodes through a temporary swap file instead of an in-memory buffer

		File swapFile = File.createTempFile("fileextract", ".tmp");
		try
		{
			InputStream is = zip.getInputStream(entry);
			try
			{
				// The false argument truncates the swap file; the true argument puts the stream in
				// encoding mode.
				Base64OutputStream b64SwapOut = new Base64OutputStream( new FileOutputStream(swapFile, false), true);
				try
				{
					IOUtils.streamCopy(is, b64SwapOut, 1024);
				}
				finally{
					// Closing flushes the final partial block and padding, so it must happen
					// before the file is read back, or the tail of the encoding would be missing.
					b64SwapOut.close();
				}
			}
			finally{
				is.close();
			}

			StringWriter sw = new StringWriter();
			FileReader b64SwapIn = new FileReader(swapFile);
			try
			{
				IOUtils.streamCopy(b64SwapIn, sw, 1024);
				fileB64 = sw.toString();
			}
			finally{
				b64SwapIn.close();
			}
		}
		finally{
			swapFile.delete();
		}
		
		return fileB64;
	}

    /**
     * Imports a command jar. The jar must end in .jar and contain META-INF/informer-commands.xml.
     * Its full bytes are stored in ISNOTIFYJARS under the upload's file name. A new row starts
     * ACTIVE with SEQUENCE 1. An existing row keeps its flags and only has DATA replaced.
     */
    public int importcmd() throws RemoteException, MXException
    {
        InformerClassUtils.getInformerClassesServiceOrFail();
        
        WebClientSession wcs = getCreator().getWebClientSession();
        WebClientEvent wce = wcs.getCurrentEvent();
        HttpServletRequest request = wcs.getRequest();
        
        MPFormData mpData = null;
        
        MboSetRemote commands = null;
        
        JarFile jar = null;
        
        try
        {
            if (MPFormData.isRequestMultipart(request))
            {
                try {
                    ControlInstance uploadfileControl  = wce.getSourceControlInstance();
                    int maxfilesize = Integer.parseInt(uploadfileControl.getProperty("maxfilesize"));
                    mpData = new MPFormData(request,maxfilesize);
                }
                catch(MXException mxe)
                {
                    wcs.addWarning(mxe);
                }
                if (mpData == null)
                    return 1;
                    
                String fName = "";
                
                fName = mpData.getFullFileName();
                if (!fName.equals(""))
                {
                    UploadFile uf = new UploadFile(
                            mpData.getFileName(),
                            mpData.getFullFileName(),
                            mpData.getFileContentType(),
                            mpData.getFileOutputStream()
                            );
                    
                    if (uf != null)
                    {
                        //command archive is a jar
                        if(!uf.getFileName().endsWith(".jar"))
                        {
                            throw new MXApplicationException("informer", "invalidCmdJar", new String[]{uf.getFileName()});
                        }
                        
                        File tmpFile = File.createTempFile("cmdjar", ".jar");
                        try {
                            
                            try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                                uf.getFileOutputStream().writeTo(fos);
                            }
                            
                            jar = new JarFile(tmpFile);
                            
                            // Only the descriptor's presence is checked here; its content is not
                            // read.
                            JarEntry je = jar.getJarEntry("META-INF/informer-commands.xml");
                            
                            
                    
                            if (je == null) {
                                // Falls back to a backslash-separated entry name before rejecting
                                // the jar.
                                je = jar.getJarEntry("META-INF\\informer-commands.xml");
                                if (je == null)
                                    throw new MXApplicationException("informer", "invalidCmdJar", new String[]{uf.getFileName()});
                            }
                            
                            SqlFormat sf = new SqlFormat("name = :1");
                            sf.setObject(1, "ISNOTIFYJARS", "NAME", uf.getFileName());
                            
                            MboSetRemote jarsSet = getMXSession().getMboSet("ISNOTIFYJARS");
                            jarsSet.setWhere(sf.format());
                            
                            // getMbo(0) returns null when no row carries this file name, which
                            // leads to adding one.
                            MboRemote jarMbo = jarsSet.getMbo(0);
                            
                            if (jarMbo == null) {
                                jarMbo = jarsSet.add();
                                jarMbo.setValue("NAME", uf.getFileName());
                                jarMbo.setValue("ACTIVE", true);
                                jarMbo.setValue("SEQUENCE", 1);
                            }
                            
                            // The stored DATA is the whole jar as uploaded, read back from the
                            // temporary file.
                            jarMbo.setValue("DATA", Files.readAllBytes(tmpFile.toPath()));
                            
                            jarsSet.save();
                            
                            clientSession.showMessageBox( "informer", "importJarSuccess", new String[]{uf.getFileName()} );
                        }
                        finally
                        {
                            // The temporary file is removed here; the jar itself is closed in the
                            // outer finally, with close errors ignored.
                            tmpFile.delete();
                        }
                    }
                }
                else
                {
                    wcs.showMessageBox(wce, "jspmessages","nouploadfile", null);
                    return 0;
                }
            }

        }
        catch(Exception e){ 
            throw new MXApplicationException("informer", "importJarError", new String[] { e.getMessage()});
        }
        finally
        {
            if(jar != null)
            {
                try { 
                    jar.close();
                } catch (IOException e) {}
            }
        }
        return 1;
    }
    
    /**
     * Adds a row to the page's resources bean for an uploaded file. It fills in the name,
     * extension, a type taken from the suffix, the owning profile id and the Base64 data. It only
     * adds and fills the row; nothing here saves it.
     */
    public int importresource() throws RemoteException, MXException
    {
        WebClientSession wcs = getCreator().getWebClientSession();
        WebClientEvent wce = wcs.getCurrentEvent();
        HttpServletRequest request = wcs.getRequest();
        
        MPFormData mpData = null;
        
        try
        {
            if (MPFormData.isRequestMultipart(request))
            {
                try {
                    ControlInstance uploadfileControl  = wce.getSourceControlInstance();
                    int maxfilesize = Integer.parseInt(uploadfileControl.getProperty("maxfilesize"));
                    mpData = new MPFormData(request,maxfilesize);
                }
                catch(MXException mxe)
                {
                    wcs.addWarning(mxe);
                }
                if (mpData == null)
                    return 1;
                    
                String fName = "";
                
                fName = mpData.getFullFileName();
                if (!fName.equals(""))
                {
                    UploadFile uf = new UploadFile(
                            mpData.getFileName(),
                            mpData.getFullFileName(),
                            mpData.getFileContentType(),
                            mpData.getFileOutputStream()
                            );
                    
                    if (uf != null)
                    {
                        // When the page has no resources bean, the file is not stored.
                        DataBean resourcesBean = clientSession.getDataBean("resources");
                        if(resourcesBean != null)
                        {
                            resourcesBean.addrow();
                            String fn = uf.getFileName();
                            String name = fn;
                            String extension = null;
                            // The split is at the last dot. "logo.final.png" gives name
                            // "logo.final" and extension "png". "README" keeps its name and gets
                            // no extension. "file." gives an empty extension, which the trim check
                            // below leaves unset.
                            if(name.contains("."))
                            {
                                int indexOfDot = name.lastIndexOf(".");
                                
                                extension = name.substring(indexOfDot + 1);
                                name = name.substring(0, indexOfDot);
                            }
                            
                            MboRemote mbo = resourcesBean.getMbo();
                            mbo.setValue("NAME", name);
                            if(extension != null && !extension.trim().isEmpty())
                            {
                                mbo.setValue("EXTENSION", extension);
                            }
                            
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();

                            uf.getFileOutputStream().writeTo(baos);
                            
                            // determine type of data
                            String fnLower = fn.toLowerCase();
                            
                            if(fnLower.endsWith("jpg") || fnLower.endsWith("jpeg") || fnLower.endsWith("bmp") || fnLower.endsWith("png") || fnLower.endsWith("gif"))
                            {
                                mbo.setValue("RESOURCETYPE", "IMAGE");
                            }
                            else if(fnLower.endsWith("txt") || fnLower.endsWith("doc") || fnLower.endsWith("docx") 
                                    || fnLower.endsWith("pdf") || fnLower.endsWith("rtf"))
                            {
                                mbo.setValue("RESOURCETYPE", "DOCUMENT");
                            }
                            else
                            {
                                mbo.setValue("RESOURCETYPE", "OTHER");
                            }
                            
                            mbo.setValue("NOTIFYID", app.getAppBean().getMbo().getUniqueIDValue());
                            mbo.setValue("DATA", Base64.encodeBase64String(baos.toByteArray()));
                        }
                        
                        clientSession.showMessageBox( "informer", "importJarSuccess", new String[]{uf.getFileName()} );
                    }
                }
                else
                {
                    wcs.showMessageBox(wce, "jspmessages","nouploadfile", null);
                    return 0;
                }
            }

        }
        catch (IOException e) {
            NotifyConstants.INFORMER_LOGGER.error(e);
        }
        catch(Throwable e){
            throw e;
        }
        
        return 1;
    }
    
	/**
	 * Stretches the whole image onto an ARGB canvas of the given size without keeping the aspect
	 * ratio; a 200x100 image drawn at 48x48 is squeezed horizontally.
	 */
	private BufferedImage resizeImage(Image originalImage, int scaledWidth, int scaledHeight)
	{
		int imageType = BufferedImage.TYPE_INT_ARGB;
		BufferedImage scaledBI = new BufferedImage(scaledWidth, scaledHeight, imageType);
		Graphics2D g = scaledBI.createGraphics();
		g.drawImage(originalImage, 0, 0, scaledWidth, scaledHeight, null);
		g.dispose();
		return scaledBI;
	}

    /**
     * Imports a profile configuration file into a NotifyExport. It checks that every command it
     * lists exists in ISNOTIFYCOMMAND. It then finds the profile by NOTIFYNUM, creating it if
     * absent, and applies the configuration. The record is saved when the user has save access.
     */
    public int importcfg() throws RemoteException, MXException
    {
    	WebClientSession wcs = getCreator().getWebClientSession();
    	WebClientEvent wce = wcs.getCurrentEvent();
    	HttpServletRequest request = wcs.getRequest();
    	
    	UserInfo userInfo = clientSession.getUserInfo();
    	
    	MPFormData mpData = null;
    	
    	if (userInfo.isInteractive())
    	{
            //yesno kludge
    	    int iUserInput = MXApplicationYesNoCancelException.getUserInput("informer.importcfg()", MXServer.getMXServer(), userInfo);
    	    // There is no NULL case, so a first call proceeds without a prompt. The answer handled
    	    // here belongs to the commandDoesNotExist prompt below: YES imports despite missing
    	    // commands, NO or CANCEL abandons the import.
    	    switch (iUserInput)
    	    {
    	    	case MXApplicationYesNoCancelException.YES:
    	    		break;
    	    	case MXApplicationYesNoCancelException.NO:
    	    			return 1;
        	    case MXApplicationYesNoCancelException.CANCEL:
       	      		return 1;
    	    }
    	}
    	
    	try {
    		if (MPFormData.isRequestMultipart(request))
    		{
    			try {
    				ControlInstance uploadfileControl  = wce.getSourceControlInstance();
    				int maxfilesize = Integer.parseInt(uploadfileControl.getProperty("maxfilesize"));
    				mpData = new MPFormData(request,maxfilesize);
    			}
    			catch(MXException mxe)
    			{
    				wcs.addWarning(mxe);
    			}
    			if (mpData != null)
    			{
	    			String fName = "";
	    			
	    			fName = mpData.getFullFileName();
	    			if (fName.equals(""))
	    			{
	     				wcs.showMessageBox(wce, "jspmessages","nouploadfile", null);
	    				return 0;
	    			}
					UploadFile uf = new UploadFile(
							mpData.getFileName(),
							mpData.getFullFileName(),
							mpData.getFileContentType(),
							mpData.getFileOutputStream()
							);
			        
					if (uf != null)
					{
						// The uploaded bytes are decoded with the platform default charset before
						// deserializing.
						String s = new String (uf.getFileOutputStream().toByteArray());
						export = (NotifyExport) InformerObjectSerializer.getInstance().deserialize(
			                    new StringReader(s));
						
						List<String> commands  = export.getCommands();
						if (commands != null){
							MboSetRemote commandSet = null;
							
							try{
								commandSet = getMXSession().getMboSet("ISNOTIFYCOMMAND");
								
								String results = null;
								for(String command : commands)
								{
									SqlFormat cSqlf = new SqlFormat("name = :1");
									cSqlf.setObject(1, "ISNOTIFYCOMMAND", "NAME", command);
									commandSet.setWhere(cSqlf.format());
									commandSet.reset();
									if(commandSet.isEmpty())
									{
										// Missing names are joined with newlines; with commands A,
										// B and C where B and C are unknown, results becomes
										// "B\nC".
										results = results == null ? command : results + "\n" + command;
									}
								}
								
								if(results != null)
								{
									// Raising the prompt leaves the parsed export in the field, so
									// a YES can import it in the re-invoked call.
									throw new MXApplicationYesNoCancelException(
											"informer.importcfg()", 
											"informer", 
											"commandDoesNotExist", 
											new String[]{results});
								}
							}
							finally{
								// The command set is cleaned up on every exit, including when the
								// prompt is thrown.
								NotifyUtil.closeAndCleanup(commandSet);
							}
						}
					}
    			}
    		}	
    		
    		// Reached on the first call when no command is missing, or on the re-invoked call
    		// after YES, using the stored export.
    		if (export != null)
    		{
    			export.validate();
    			
    			ResultsBean resultsBean = app.getResultsBean();
    			gotoTab(clientSession, "list");
    			resultsBean.clearBean();
    			// Exact-match query on the export's NOTIFYNUM. With no match, INSERT creates a new
    			// record under the license check. Otherwise the matching record is imported into
    			// instead of a new one.
    			resultsBean.setQbe("NOTIFYNUM", "=" + export.getNotifynum());
    			resultsBean.reset();
    			if (resultsBean.isEmpty())
    				INSERT();
    			else
    				gotoTab(clientSession, "insert");
    			NotifyRemote notify = (NotifyRemote)getMbo(); 
    			
        		try
        		{
    				notify.importConfiguration(export);

    				// Without save access the imported changes stay unsaved in the bean.
    				if (hasSaveAccess())
    	            {
    	                WebClientEvent event = clientSession.getCurrentEvent();
    	                save();
    	                clientSession.showMessageBox(event, "system", "saverecord" ,(String[]) null);
    	            }
        		}
        		catch(MXException e)
        		{
        			NotifyConstants.INFORMER_LOGGER.error(e);
        			if (isNewRow())
        				delete();

        			reset();
        			
        			gotoTab(clientSession, "list");
        			
    				wcs.addWarning(e);
        			
        			getResultsBean().reset();
        			
        		}
        		
                final DataBean table = app.getDataBean("active_notifications");
                if (table != null)
                    table.refreshTable();                

            	
            	
    			// Cleared so that a later call does not import the same configuration again.
    			export = null;

    		}
    		
    	}
        catch (MXApplicationYesNoCancelException e) {
        	throw e;
        }
        catch (MXException e){
           	// Other application errors, for example from validate, become warnings and the method
           	// returns 0.
           	wcs.addWarning(e);
            return 0;
        }        
        catch (RemoteException e) {
            // Remote failures are only logged and the method returns 1.
            NotifyConstants.INFORMER_LOGGER.error(e);
        }
		catch (JAXBException e)
		{
			// Unparseable configuration files are reported as invalidConfigFormat.
			NotifyConstants.INFORMER_LOGGER.error(e);
			throw new MXApplicationException("informer", "invalidConfigFormat");
		}
		catch (XMLStreamException e)
		{
			NotifyConstants.INFORMER_LOGGER.error(e);
			throw new MXApplicationException("informer", "invalidConfigFormat");
		}

    	
    	return 1;
    	
    }
		
	/**
	 * After the save check passes, saves the record and opens the export servlet as a download, so
	 * the file reflects the stored data. Example: context path "/ctx", NOTIFYNUM "1001" and unique
	 * id 57 give "/ctx/notifyexport/1001.xml?id=57". Errors are shown in a message box instead of
	 * propagating.
	 */
	public int EXPORT() throws RemoteException, MXException
	{
		String exportUrl = clientSession.getContextPath();
        try
        {
            if (this.saveYesNoCheck())
            {
                 SAVE();
                 exportUrl += "/notifyexport/" + getMbo().getString("NOTIFYNUM") + ".xml?id=" + getMbo().getUniqueIDValue(); 
                 app.openURL(exportUrl, true, "_download", null);
            }
        }
        catch(MXException mxe)
        {
        	clientSession.showMessageBox(mxe);
        }
		return 1;
	}
	
	/**
	 * Activates the profile only when it is inactive and has no unsaved changes. Uninitialized
	 * ISPROPERTIES catalogs are initialized on the spot. Any other uninitialized catalog queues a
	 * cataloginitialize event instead, and the profile stays inactive in this call. Otherwise
	 * every catalog is reloaded, ACTIVE is set and the record saved.
	 */
	public int ACTIVATE() throws RemoteException, MXException
	{
		DataBean appBean = app.getAppBean();
		if(appBean.getBoolean("ACTIVE"))
		{
			throw new MXApplicationException("informer", "appActive", new String[]{appBean.getString("NOTIFYNUM")});
		}
		if(appBean.toBeSaved())
		{
			throw new MXApplicationException("informer", "mustSaveProfileBeforeUse");
		}
		
		if (appBean.getMbo() != null)
		{
			final EvalContext evalContext = new EvalContext()
			    					.setFlag(EvalFlags.USER_WAITING)
			    					.setFlag(EvalFlags.PROFILE_ACTIVATION);
			 SqlFormat sqlf = new SqlFormat(appBean.getMbo(), "notifyid = :notifyid");

			// A one-element array lets the lambda below record its finding, since captured locals
			// must be effectively final.
			final boolean[] foundNotInitialized = {false};
			// Catalogs are read as the system user, so the scan does not depend on the current
			// user's access.
			MboUtil.visitMbosReadOnly(MXServer.getMXServer().getSystemUserInfo(), "ISCATALOG", sqlf.format(), catalog -> 
			{
				if (!catalog.getBoolean("INITIALIZED"))
				{
					if ("ISPROPERTIES".equalsIgnoreCase(catalog.getString("CATALOG")))
					{
						((CatalogRemote) catalog).initCatalog(evalContext.duplicate());
					}
					else
					{
						foundNotInitialized[0] = true;
					}
				}
			});
			
			if (foundNotInitialized[0])
			{
				// Activation is left to the queued event; ACTIVE is not set on this path.
				final WebClientEvent event = new WebClientEvent("cataloginitialize", app.getCurrentPageId(), null, clientSession);
				clientSession.queueEvent(event);
			}
			else
			{
			    /* This property is for development only. */
			    String noReconcileProp = MXServer.getMXServer().getProperty("informer.dev.noreconcileonactivation");
			    // The values "true" (any case) or "1" skip the reload; an unset property leaves
			    // reloading on.
			    boolean skipReconcile = "true".equalsIgnoreCase(noReconcileProp) || "1".equals(noReconcileProp);
			    
				MboUtil.visitMbosReadOnly(MXServer.getMXServer().getSystemUserInfo(), "ISCATALOG", sqlf.format(), catalog -> 
				{
					if (!skipReconcile && catalog instanceof CatalogRemote)
					{
						((CatalogRemote) catalog).reload(evalContext.duplicate());
					}
				});

				// NOACCESSCHECK lets the flag be set even when the field is read-only for the
				// user.
				appBean.getMbo().setValue("ACTIVE", true, MboConstants.NOACCESSCHECK);
				SAVE();
			}
			
		}
		
		
		return 1;
	}
	
	
	/**
	 * Refuses a profile that is not active. Otherwise it clears ACTIVE and removes the READONLY
	 * flag so the record can be edited again. It then refreshes the bean and saves.
	 */
	public int DEACTIVATE() throws RemoteException, MXException
	{
		DataBean appBean = app.getAppBean();
		if(!appBean.getBoolean("ACTIVE"))
		{
			throw new MXApplicationException("informer", "appNotActive", new String[]{appBean.getString("NOTIFYNUM")});
		}
		appBean.getMbo().setValue("ACTIVE", false, MboConstants.NOACCESSCHECK);
		appBean.getMbo().setFlag(MboConstants.READONLY, false);		
		appBean.refreshTable();
		SAVE();
		return 1;
	}
	
	/**
	 * Queues SQLite database generation for the profile. It refuses when any catalog other than
	 * ISPROPERTIES is still uninitialized, or when GENERATESQLITE is off. A message confirms the
	 * request was queued.
	 */
	public int GENSQLITE() throws RemoteException, MXException
	{
		DataBean appBean = app.getAppBean();
		//check to see that all catalogs are initialized
		MboSetRemote catalogs = appBean.getMbo().getMboSet("$cataloginit", "ISCATALOG", "notifyid = :notifyid and catalog != 'ISPROPERTIES' and initialized = 0");
		// Reset forces the ad hoc catalog query to run against current data before isEmpty is
		// checked.
		catalogs.reset();
		
		if(!catalogs.isEmpty())
		{
			throw new MXApplicationException("informer", "genSqlNotInitialized", new String[]{appBean.getString("NOTIFYNUM")});
		}
		
		if(!appBean.getBoolean("GENERATESQLITE"))
		{
			throw new MXApplicationException("informer", "notGenerateSqlite");
		}
		
		((NotifyRemote)app.getAppBean().getMbo()).queueSqlDatabaseGeneration();
		
		creatingEvent.getWebClientSession().showMessageBox("informer", "queuedGenerateSqlite" , new String[0]);
		
		return 1;
	}
}
