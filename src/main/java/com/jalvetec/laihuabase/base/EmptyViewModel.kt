/*
 * Concrete BaseViewModel subclass with no members, adding nothing to inherited behavior.
 */
package com.jalvetec.laihuabase.base

class EmptyViewModel : BaseViewModel(){

}
