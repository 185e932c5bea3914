package com.vallezo.maximo.notify.util;

/**
* Cached notification command information
*/
public class CachedNotifyCommand {
}
