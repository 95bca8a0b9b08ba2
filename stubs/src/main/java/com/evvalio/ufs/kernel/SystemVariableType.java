/*
 * Stand-in for the forms engine's SystemVariableType: the engine is not to be had here.
 */
package com.evvalio.ufs.kernel;

/**
 * The system variables that a custom resource may set on its request.
 */
public enum SystemVariableType {
    /** The path of the file that a resource has just written */
    $FILE_NAME
}
