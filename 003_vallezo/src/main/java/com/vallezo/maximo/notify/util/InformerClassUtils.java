/*
 * Loads and instantiates classes by name through the class loader of the service registered with
 * MXServer as NOTIFYCLASSES, and reads version strings from the InformerClass annotation. When
 * that service lookup yields null, loadClass and noArgInstantiate use the system class loader
 * instead of failing. getInformerClassesServiceOrFail is the variant that turns a null lookup into
 * an MXApplicationException. getClassVersion parses the annotation string into a SemanticVersion,
 * and both version methods accept either a Class or any instance.
 */
package com.vallezo.maximo.notify.util;

import com.vallezo.maximo.notify.classloader.InformerClass;
import com.vallezo.maximo.notify.classloader.InformerClassesService;

import java.rmi.RemoteException;
import java.text.ParseException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class InformerClassUtils {
    @SuppressWarnings("unchecked")
    public static <T> Class<T> loadClass(String className) throws RemoteException, MXException, ClassNotFoundException, ClassCastException {
        final InformerClassesService classSvc = getInformerClassesService();
        final Class<?> result;
        if(classSvc != null) {
            result = classSvc.getClassLoader().loadClass(className);
        } else {
            result = ClassLoader.getSystemClassLoader().loadClass(className);
        }

        if(result == null) {
            throw new ClassNotFoundException(className);
        }

        return (Class<T>) result;
    }

    @SuppressWarnings("unchecked")
    public static <T> T noArgInstantiate(String className) throws RemoteException, MXException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        // newInstance calls the public no-argument constructor; a class without one throws
        // InstantiationException, and an inaccessible constructor throws IllegalAccessException.
        return (T) loadClass(className).newInstance();
    }

    public static InformerClassesService getInformerClassesService() throws RemoteException, MXException{
        return (InformerClassesService)MXServer.getMXServer().lookupLocal("NOTIFYCLASSES");
    }

    public static InformerClassesService getInformerClassesServiceOrFail() throws RemoteException, MXException {
        InformerClassesService svc = getInformerClassesService();
        if(svc == null) {
            throw new MXApplicationException("informer", "ClassServiceUnavail");
        }
        return svc;
    }

    @Nullable
    public static SemanticVersion getClassVersion(@NotNull Object o) throws ParseException {
        final String versionStr = getClassVersionStr(o);
        if(versionStr == null) return null;
        else return SemanticVersion.Companion.parse(versionStr);
    }

    @Nullable
    public static String getClassVersionStr(@NotNull Object o) {
        final Class<?> clazz;
        // A Class argument is inspected directly, so passing Foo.class and passing a Foo instance
        // give the same result.
        if(o instanceof Class) clazz = (Class<?>)o;
        else clazz = o.getClass();

        final InformerClass classAnnotation = clazz.getAnnotation(InformerClass.class);
        if(classAnnotation == null) return null;
        else return classAnnotation.version();
    }
}
