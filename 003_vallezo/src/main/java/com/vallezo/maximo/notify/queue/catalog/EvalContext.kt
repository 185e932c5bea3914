/*
 * Holds the state for one evaluation: a user, a mutable set of flags, string properties, and an
 * MBO interface for that user. The setters return the same context, so calls can be chained.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.MboInterface
import psdi.security.UserInfo
import psdi.server.MXServer
import java.util.EnumSet
import java.util.Properties

class EvalContext @JvmOverloads constructor( 
		val userInfo: UserInfo = MXServer.getMXServer().getSystemUserInfo(),
		val flags: EnumSet<EvalFlags> = EnumSet.noneOf( EvalFlags::class.java ),
		val props: Properties = Properties() ) {
	/**
	 * Obtained once, at construction, for userInfo.
	 */
	val mbos: MboInterface = MboInterface.obtain( userInfo )
	
	fun setFlag( flag: EvalFlags ): EvalContext { flags.add( flag ); return this }
	fun clearFlag( flag: EvalFlags ): EvalContext { flags.remove( flag ); return this }
	fun hasFlag( flag: EvalFlags ): Boolean = flags.contains( flag )
	/**
	 * The parameter shadows the field. Returns true when any of the given flags is set on this
	 * context, and false for an empty set.
	 */
	fun hasAny( flags: EnumSet<EvalFlags> ): Boolean = flags.any { hasFlag( it ) }
	
	fun setProp( propName: String, value: String ): EvalContext { props.setProperty( propName, value); return this }
	fun getProp( propName: String, defaultValue: String ): String = props.getProperty( propName, defaultValue )
	fun getProp( propName: String ): String? = props.getProperty( propName )
	fun getPropKeys(): Set<String> = props.stringPropertyNames()
	
	/**
	 * The flags are copied. The copy's Properties takes the original as its defaults, so setProp
	 * on the copy stays local while reads still fall back to the original. The copy also gets its
	 * own MBO interface.
	 */
	fun duplicate(): EvalContext = EvalContext( userInfo, EnumSet.copyOf( flags ), Properties( props ) )
}
