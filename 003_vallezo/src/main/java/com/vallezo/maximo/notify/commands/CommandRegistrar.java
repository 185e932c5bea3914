/*
 * Registers notification commands. As a background informer task, it scans the classpath for every
 * META-INF/informer-commands.xml manifest and deserializes each one into a command list. It then
 * instantiates each listed class to read its name and version, and inserts or updates the matching
 * ISNOTIFYCOMMAND row as active. Failures stay local: a bad manifest, a class that cannot be
 * loaded or a command without a name is logged and skipped while the rest continue. populateObject
 * is a separate static helper that fills an object's fields with sample values.
 */
package com.vallezo.maximo.notify.commands;

import com.vallezo.maximo.notify.util.InformerObjectSerializer;
import com.vallezo.maximo.notify.util.InformerThread;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXRowUpdateException;
import psdi.util.logging.MXLogger;

public class CommandRegistrar extends InformerThread {
	private static final MXLogger logger = NotifyConstants.INFORMER_LOGGER;
	
	public CommandRegistrar(){
		super("Informer-CommandRegistrar", logger);
	}
	

	/**
	 * Fills only fields declared on the object's own class, not inherited ones. Non-final String
	 * fields get "String", and ArrayList or LinkedList fields get a new list holding a sample
	 * element of their type argument. Elements of other types are built with their no-argument
	 * constructor and filled the same way recursively. Any exception is logged and stops the
	 * filling, leaving later fields as they were.
	 */
	public static void populateObject(Object o){
		try{
			Field[] fields = o.getClass().getDeclaredFields();
			for(Field f: fields){
				if(f.getType() == String.class){
					f.setAccessible(true);
					if(!Modifier.isFinal(f.getModifiers()))
						f.set(o, "String");
				}
				if (ArrayList.class.isAssignableFrom(f.getType())) {
			            // A list field declared without a type argument makes this cast fail,
			            // which lands in the outer catch.
			            ParameterizedType gType = (ParameterizedType) f.getGenericType();
			            Class<?> typeClass = (Class<?>) gType.getActualTypeArguments()[0];
			            ArrayList<Object> list = new ArrayList<Object>();
			            Object co = null;
			            if(typeClass == String.class)
			            	co = "String";
			            else if(typeClass == Integer.class)
			            	co = new Integer(1);
			            else if(typeClass == Long.class)
			            	co = new Long(1);
			            else if(typeClass == Boolean.class)
			            	co = new Boolean(true);
			            else if(typeClass == Short.class)
			            	co = new Short(Short.MIN_VALUE);
			            else if(typeClass == Character.class)
			            	co = new Character('a');
			            else {
			            	co = typeClass.newInstance();
			            	CommandRegistrar.populateObject(co);
			            	list.add(co);
			            }
			            
			            list.add(co);
			            f.setAccessible(true);
			            f.set(o, list);
			    }
				
				if (LinkedList.class.isAssignableFrom(f.getType())) {
		            ParameterizedType gType = (ParameterizedType) f.getGenericType();
		            Class<?> typeClass = (Class<?>) gType.getActualTypeArguments()[0];
		            LinkedList<Object> list = new LinkedList<Object>();
		            Object co = null;
		            if(typeClass == String.class)
		            	co = "String";
		            else if(typeClass == Integer.class)
		            	co = new Integer(1);
		            else if(typeClass == Long.class)
		            	co = new Long(1);
		            else if(typeClass == Boolean.class)
		            	co = new Boolean(true);
		            else if(typeClass == Short.class)
		            	co = new Short(Short.MIN_VALUE);
		            else if(typeClass == Character.class)
		            	co = new Character('a');
		            else{
		            	co = typeClass.newInstance();
		            	CommandRegistrar.populateObject(co);
		            	list.add(co);
		            }
		            
		            list.add(co);
		            f.setAccessible(true);
		            f.set(o, list);
			    	
			    }
			} 
		}catch(Exception e){
			logger.error(e);
		}
	}

	/**
	 * Errors are logged here rather than rethrown from this method.
	 */
	@Override
	protected void runInformerTask() {
		try{
			scanClasspath();
		}catch(Exception e){
			logger.error("Error encountered when scanning the classpath for built-in Commands.", e);
		}
	}
	
	/**
	 * This will scan the classpath for all informer-commands.xml manifests and register each
	 * Command class that was found in it. 
	 */
	public void scanClasspath() throws MXException, IOException{
		URL url = null;
		NotifyCommandsConfig commandManifest = null;
		ClassLoader loader = CommandRegistrar.class.getClassLoader();
		// getResources returns every copy of the manifest visible to the loader, so each jar can
		// declare its own commands.
		Enumeration<URL> commandConfigs = loader.getResources("META-INF/informer-commands.xml");
		while(commandConfigs != null && commandConfigs.hasMoreElements()){
			url = commandConfigs.nextElement();
			commandManifest = null;
			// Any failure to open or parse this manifest is logged and leaves it null, so the loop
			// moves on to the next manifest.
			try{
				InputStream in = url.openStream();
				try{
					commandManifest = (NotifyCommandsConfig) InformerObjectSerializer.getInstance().deserialize(in);
				}finally{
					in.close();
				}
			}catch (Throwable e){
				logger.error("informer-commands.xml could not be interpreted as a Command manifest", e);
			}
			
			if(commandManifest != null){
				registerCommands(this.getClass().getClassLoader(), commandManifest);
			}
		}
	}
	
	/**
	 * Loads each Command class listed in the provided NotifyCommandsConfig with the given
	 * class loader and records its name, class name and version in ISNOTIFYCOMMAND.
	 * <P>
	 * @param classLoader loader used to instantiate the Command classes
	 * @param ncc the Command manifest
	 * @throws MXException
	 */
	public void registerCommands(ClassLoader classLoader, NotifyCommandsConfig ncc) throws MXException{
		Command command = null;
		String commandName = null, className = null, commandVersion; 
		try{
			UserInfo userInfo = MXServer.getMXServer().getSystemUserInfo();
			MboSetRemote commands = MXServer.getMXServer().getMboSet("ISNOTIFYCOMMAND", userInfo);
			try{
				SqlFormat sqlf = null;
				MboRemote c = null;
				for(Iterator<String> commandIter = ncc.getCommands().iterator(); commandIter.hasNext();){
					className = commandIter.next();
					try{
						// Each class needs a no-argument constructor. A loading or construction
						// failure, or a null or empty name, ends in a warning and a skip to the
						// next class.
						command = (Command) classLoader.loadClass(className).getDeclaredConstructor().newInstance();
						commandName = command.getName();
						if(commandName == null || commandName.isEmpty())
							throw new IllegalArgumentException("No Command name specified for Class " + className);

						commandVersion = command.getVersion();
					}catch(Throwable t){
						logger.warn("Command Class " + className + " was not registered successfully", t);
						continue;
					}
					// The set is requeried by command name for each class, so one set serves the
					// whole list.
					sqlf = new SqlFormat("name = :1");
					sqlf.setObject(1, "ISNOTIFYCOMMAND", "NAME", commandName);
					commands.setWhere(sqlf.format());
					commands.reset();
					try{
						// Insert or update: a new row is added when the name is not yet stored;
						// otherwise the first matching row is used. A rerun therefore refreshes
						// the class name and version and sets the row active again, and a later
						// class with the same name replaces the stored class name.
						c = commands.isEmpty() ? commands.add() : commands.getMbo(0);
						c.setValue("NAME", commandName);
						c.setValue("CLASSNAME", className);
						c.setValue("ACTIVE", true);
						c.setValue("VERSION", commandVersion);
						commands.save();
					}catch(MXRowUpdateException mxupdaterow){
						logger.debug("Update of Command " + commandName + " failed due to " + mxupdaterow.getClass().getSimpleName());
					}
					// Cleanup and clear drop this command's rows before the next where clause is
					// applied.
					commands.cleanup();
					commands.clear();
				}
			}finally{
				NotifyUtil.closeAndCleanup(commands);
			}
		}catch(RemoteException re){
			throw new MXApplicationException("system", "remoteexception", re);
		}
	}
}
