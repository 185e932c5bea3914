/*
 * Builds web service faults that carry an error code, the server identity, free text, a
 * message-cache entry chosen by group and key, and an underlying cause. The static factory and the
 * constructors only fill fields; the text is assembled later, on each getMessage call, from
 * whichever fields are set. The server identity is looked up once per class load and shared by
 * every fault.
 */
package com.vallezo.maximo.notify.util;

import javax.xml.ws.WebServiceException;

import psdi.mbo.MaxMessageCache;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.Message;
import psdi.util.logging.MXLogger;

public class NotifyFault extends WebServiceException {
	
	private static final long serialVersionUID = -4923168192265067726L;
	
	static MXLogger logger = NotifyConstants.INFORMER_LOGGER;
	/**
	 * Stays "" when the lookup below fails, so getMessage then still appends "{}".
	 */
	static String serverinfo = "";
	
	static{
		try{
			serverinfo = MXServer.getMXServer().getRegistryHostName()+" : "+MXServer.getMXServer().getName();
		}
		catch(Throwable t){
			logger.warn("Unable to determine the server host and name");
		}
	}
	
	/**
	 * Returns an existing NotifyFault unchanged so faults are never wrapped twice; an MXException
	 * keeps its message group, key and parameters.
	 */
	public static NotifyFault from(final Exception e){
		if(e instanceof NotifyFault)
			return (NotifyFault) e;
		else if(e instanceof MXException)
			return new NotifyFault((MXException) e);
		else
			return new NotifyFault(e);
	}

	private String errorgroup;
	private String errorkey;
	private String message;
	private String errorCode;
	private Throwable detail;
	private String langCode;
	private Object[] params;

	public NotifyFault(final MXException exception){
		// Params are assigned after the chained call, so getMessage formats the cached message
		// with the exception's parameters.
		this(exception.getErrorGroup(), exception.getErrorKey(), exception);
		params = exception.getParameters();
	}
	public NotifyFault(final String group, final String key){
		super();
		setErrorByGroupAndKey(group, key);
	}
	public NotifyFault(final String group, final String key, String message){
		this(group,key);
		this.message = message;
	}
	public NotifyFault(final String group, final String key, final Exception exception){
		// Chaining to the Throwable constructor records the exception as cause and detail; group
		// and key are applied afterwards.
		this(exception);
		setErrorByGroupAndKey(group, key);
	}
	public NotifyFault(final Exception e){
		this((Throwable)e);
	}
	public NotifyFault(final Throwable e){
		super(e);
		detail = e;
	}
	public NotifyFault(final String message){
		super();
		this.message = message;
	}
	private void setErrorByGroupAndKey(final String group, final String key) {
		errorgroup = group;
		errorkey = key;
		// The code defaults to group#key, e.g. group "informer" and key "badKey" give
		// "informer#badKey", only when no code is set yet; a later setErrorCode still replaces it.
		if(errorCode==null || errorCode.isEmpty()) {
			setErrorCode(group + '#' + key);
		}

	}
	public void setLangCode(String langCode) {
		this.langCode = langCode;
	}
	
	/**
	 * Same as setting the error code.
	 * 
	 * @see #setErrorCode(String)
	 * 
	 * @param faultCode
	 */
	public void setFaultCodeAsString(String faultCode)
	{
		setErrorCode(faultCode);
	}
	
	/**
	 * Same as the message.
	 * 
	 * @see #getMessage()
	 * 
	 * @return the full fault message
	 */
	public String getFaultString()
	{
		return getMessage();
	}
	
	public void setErrorCode(String errorCode)
	{
		this.errorCode = errorCode;
	}

	@Override
	public String getMessage(){
		StringBuilder sb = new StringBuilder();
		// Sections are joined in a fixed order: code, server, text, cached message, cause; e.g.
		// code "informer#badKey" and server "h : s" give "[informer#badKey] {h : s}" then a
		// newline and tab before the message text.
		if(errorCode != null){
			sb.append('[').append(errorCode).append(']');
		}
		if(serverinfo != null){
			if(sb.length() > 0){
				sb.append(' ');
			}
			sb.append('{').append(serverinfo).append('}');
		}
		if(message != null){
			if(sb.length() > 0){
				sb.append(' ');
			}
			sb.append(message);
		}
		if(errorgroup != null){
			if(sb.length() > 0){
				sb.append("\n\t");
			}
			try{
				MaxMessageCache msgCache = MXServer.getMXServer().getMaxMessageCache();
				// A language code selects a localized message; otherwise the cache's default
				// lookup is used.
				Message taggedMessage = (langCode != null? msgCache.getTaggedMessage(errorgroup, errorkey, langCode): msgCache.getTaggedMessage(errorgroup, errorkey));
				String msg = (params != null? taggedMessage.getMessage(params): taggedMessage.getMessage());
				sb.append(msg);
			}
			catch(Throwable t){
				/*
				 * Still append the group and key if we can't load the message
				 * info
				 */
				if(logger.isDebugEnabled()){
					logger.debug(String.format("Failed to fetch message %1$s#%2$s: %3$s",errorgroup, errorkey, t));
				}
				sb.append(errorgroup).append('#').append(errorkey);
			}
		}
		// The "Caused by" prefix with the class name is added only when something precedes it;
		// otherwise only the cause's message appears.
		if(detail != null){
			if(sb.length() > 0){
				sb.append("\n\tCaused by: ").append(detail.getClass().getName()).append(": ");
			}
			sb.append(detail.getMessage());
		}
		return sb.toString();
	}
}
