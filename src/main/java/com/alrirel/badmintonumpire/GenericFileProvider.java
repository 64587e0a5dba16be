/*
 * Empty FileProvider subclass that gives the app its own content-URI provider class.
 */
package com.alrirel.badmintonumpire;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
