/*
 * Groups ConfirmPushReceipt entries under a receipts root, with each entry written as a receipt
 * element directly under it.
 */
package com.vallezo.maximo.notify.xml;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "receipts", namespace = "http://www.vallezo.com/maximo/notify")
public class ConfirmPushReceipts {
	
	ArrayList<ConfirmPushReceipt> receipts = null;

	public ConfirmPushReceipts() {
	}

	@XmlElement(name = "receipt", namespace = "http://www.vallezo.com/maximo/notify")
	public ArrayList<ConfirmPushReceipt> getReceipts() {
		return receipts;
	}

	public void setReceipts(ArrayList<ConfirmPushReceipt> receipts) {
		this.receipts = receipts;
	}
	
	/**
	 * Creates the list on the first add. Until then getReceipts returns null and no receipt
	 * elements are marshalled.
	 */
	public void addReceipt(ConfirmPushReceipt receipt) {
		if (receipts == null)
			receipts = new ArrayList<ConfirmPushReceipt>();
		
		receipts.add(receipt);
	}
	
}
