package com.beldelia.updater;

// Remote folder and the files to download from it
public class FileList
{
    public String root;
    public String[] files;

    public FileList(String root, String[] files)
    {
        this.files = files;
        this.root  = root;
    }
}
