/*
 * A shared singleton that takes all its behavior from BaseMutator and adds nothing.
 */
package com.vallezo.maximo.notify.util

object DefaultMutator : BaseMutator()
