/*
 * Maps each local JAR name the updater recognises, matched exactly, to the remote folder and the
 * file names downloaded to replace it.
 */
package com.beldelia.updater;

import java.util.HashMap;

// List of files
public class DownloadList
{
    public HashMap<String, FileList> files = new HashMap<>();

    // Add new files here
    public DownloadList()
    {
        files.put("BeldeLiaSAPConnector.jar", new FileList("utilities/sapconnector/latest/", new String[]{"BeldeLiaSAPConnector.jar"}));
        files.put("BeldeLiaPortScanner.jar", new FileList("utilities/portscanner/latest/", new String[]{"BeldeLiaPortScanner.jar"}));

    }
}
