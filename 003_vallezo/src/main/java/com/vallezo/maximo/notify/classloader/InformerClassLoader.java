/*
 * Keeps class bytecode in memory, keyed by class name, and serves it ahead of the parent loader.
 * loadClass defines a listed class on its first request and reuses the cached Class after that,
 * while getResourceAsStream returns the raw bytes for a listed name. Any other name goes to the
 * loader that loaded this class. Both overrides lock the loader, so each listed class is defined
 * once.
 */
package com.vallezo.maximo.notify.classloader;

import com.vallezo.maximo.notify.util.NotifyConstants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import psdi.util.logging.MXLogger;

class InformerClassLoader extends ClassLoader{
    private static final MXLogger LOGGER = NotifyConstants.INFORMER_CLASSES_LOGGER;

	/**
	 * Keys are each ClassInfo's fullName, so a duplicate name keeps the last entry given.
	 */
	private Map<String , ClassInfoWithCache> mClassMap = new HashMap<String, ClassInfoWithCache>();

	InformerClassLoader(Collection<ClassInfo> classData) {
		super(InformerClassLoader.class.getClassLoader());
		for (ClassInfo classInfo : classData) {
			mClassMap.put(classInfo.fullName, new ClassInfoWithCache(classInfo));
		}
	}
	
	/**
	 * Creates the global class loader with no extra classes.
	 */
	InformerClassLoader() {
		super(InformerClassLoader.class.getClassLoader());
	}

	Map<String , ClassInfoWithCache> classMap() {
		return mClassMap;
	}

	@Override
	public synchronized InputStream getResourceAsStream(String name) {
		InputStream stream;
		// The resource name is looked up exactly as given, so a path form such as a/B.class does
		// not match a stored class name.
		ClassInfoWithCache classInfo = mClassMap.get(name);
		if (classInfo != null) {
			stream = new ByteArrayInputStream(classInfo.bytecode);
		} else {
			stream = super.getResourceAsStream(name);
		}
		return stream;
	}

	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Class<?> c;
		ClassInfoWithCache classInfo = mClassMap.get(name);
		if (classInfo != null) {
		    // A loader may define a name only once, so caching the result here stops a second
		    // defineClass call, which would throw LinkageError.
		    if(classInfo.clazz == null){
		        classInfo.clazz = defineClass(classInfo.fullName, classInfo.bytecode, 0, classInfo.bytecode.length);
                if(LOGGER.isDebugEnabled()){
                    LOGGER.debug("Defined NOTIFYCLASSES class " + classInfo.fullName);
                }
		    }
			c = classInfo.clazz;
			if(c != null && resolve)
				resolveClass(c);
		} else {
			c = super.loadClass(name, resolve);
        }

		if (c == null) {
		    throw new ClassNotFoundException(name);
		}

		return c;
	}

	/**
	 * Contains a reference to a lazy-loaded Class&lt;?&gt; instance
	 * based on the bytecode contained in the superclass.
	 */
	private class ClassInfoWithCache extends ClassInfo{
	    Class<?> clazz;

	    ClassInfoWithCache(ClassInfo classInfo){
	        super(classInfo);
	    }
	}
}
