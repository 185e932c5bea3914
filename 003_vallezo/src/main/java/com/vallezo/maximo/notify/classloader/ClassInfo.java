package com.vallezo.maximo.notify.classloader;

/**
 * 
 *         This is a POJO to hold the information used in the classloader.
 */
class ClassInfo {
	String		fullName;
	byte[]		bytecode;

	/**
	 * The byte array is stored as given; no copy is made.
	 */
	ClassInfo(String name, byte[] bytexs) {
		fullName = name;
		bytecode = bytexs;
	}

	/**
	 * Copies references from an existing ClassInfo object.
	 */
	ClassInfo(ClassInfo copyFrom) {
		fullName = copyFrom.fullName;
		bytecode = copyFrom.bytecode;
	}
}
