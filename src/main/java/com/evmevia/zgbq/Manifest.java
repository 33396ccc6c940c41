package com.evmevia.zgbq;

/**
 * The attribute information for your application, from your
 * AndroidManifest.xml file.
 */
public final class Manifest {
	/**
	 * Permissions for which you application should be granted Access.
	 */
	public static final class permission {

		/**
		 * Allow the push sdk to push
		 */
		public static final java.lang.String MIPUSH_RECEIVE = "com.evmevia.zgbq.permission.MIPUSH_RECEIVE";
	}
}
