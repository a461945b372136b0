/*
 * Subclasses androidx FileProvider unchanged, giving the app its own provider class to declare.
 */
package com.renratix.helpers;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
