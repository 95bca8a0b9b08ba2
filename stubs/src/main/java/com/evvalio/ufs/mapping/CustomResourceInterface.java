/*
 * Stand-in for the forms engine's CustomResourceInterface: the engine is not to be had here.
 */
package com.evvalio.ufs.mapping;

import com.evvalio.ufs.kernel.FormException;

import java.util.Collection;

/**
 * What the engine calls on a custom resource that it has loaded by class name.
 */
public interface CustomResourceInterface {
    String execute(ResourceRequestInterface requestInterface, String command) throws FormException;

    void fetchTable(ResourceRequestInterface requestInterface, String tableId) throws FormException;

    void updateTable(ResourceRequestInterface requestInterface, String tableId) throws FormException;

    Collection getParameterNames();

    Collection getCommandNames();
}
