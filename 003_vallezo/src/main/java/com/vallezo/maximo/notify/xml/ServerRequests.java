/*
 * Collects ServerRequest entries under a serverrequests root, each marshalled as a serverrequest
 * element directly beneath it with no wrapper element.
 */
package com.vallezo.maximo.notify.xml;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="serverrequests",namespace="http://www.vallezo.com/maximo/notify")
public class ServerRequests {

	ArrayList<ServerRequest> requests = null;
	
	@XmlElement(name="serverrequest",namespace="http://www.vallezo.com/maximo/notify")
	public ArrayList<ServerRequest> getRequests() {
		return requests;
	}

	public void setRequests(ArrayList<ServerRequest> requests) {
		this.requests = requests;
	}

	/**
	 * Creates the list on first use; before any add or set, getRequests returns null and no child
	 * elements are written.
	 */
	public void addRequest(ServerRequest request){
		if(this.requests == null)
			this.requests = new ArrayList<ServerRequest>();
		this.requests.add(request);
	}
	
}// end ServerRequests class
