package com.welrero.lassopro;

/**
 * Stand-in for the host's base class of data source modules. The host reaches a module only
 * through the callback it registered, so nothing here is called.
 */
public abstract class LassoDSModule {
}
