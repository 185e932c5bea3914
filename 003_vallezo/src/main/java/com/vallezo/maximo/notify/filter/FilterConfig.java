/*
 * Gives the whole process one FilterConfig, which hands out the event filter factory through a
 * ChangeableClassAccessor subclass. The factory class name comes from the informer.eventfilter
 * property and defaults to BaseFilterFactory2. The instance is returned as Object, so callers cast
 * it themselves, and invalidate is passed straight to the accessor.
 */
package com.vallezo.maximo.notify.filter;

import com.vallezo.maximo.notify.classloader.ChangeableClassAccessor;
import com.vallezo.maximo.notify.util.PropUtils;

import java.rmi.RemoteException;

import org.jetbrains.annotations.NotNull;

import psdi.util.MXException;

public class FilterConfig {

	/**
	 * Created when the class loads; getInstance always returns this one, though the public
	 * constructor still lets other code build separate instances, each with its own accessor.
	 */
	private static FilterConfig singleton = new FilterConfig();
	
	public static FilterConfig getInstance() {
		return singleton;
	}
	
	private static class FilterFactoryContainer extends ChangeableClassAccessor {

		public FilterFactoryContainer() {
			super("FilterFactory");
		}
		
		@Override
		@NotNull
		protected String getClassName() {
			// Queried whenever the accessor needs the class name; with the property unset, the
			// accept-all BaseFilterFactory2 is used.
			return PropUtils.getMaxProp("informer.eventfilter", BaseFilterFactory2.class.getName());
		}

        @Override
        protected void commission(@NotNull Object newInstance) throws MXException, RemoteException {
            // empty
        }
        
        @Override
        protected void decommission(@NotNull Object oldInstance) throws MXException, RemoteException {
            // empty
        }

        @Override
        protected boolean permitEventualRollover() {
            return false;
        }

        @Override
        protected boolean permitCaching() {
            return true;
        }

	}
	
	private final FilterFactoryContainer factoryContainer;
	
	public FilterConfig() {
		factoryContainer = new FilterFactoryContainer();
	}
	
	public Object getFilterFactory() throws RemoteException, MXException {
		return factoryContainer.getInstance();
	}
	
	public void invalidate() {
		factoryContainer.invalidate();
	}

}
