/*
 * Replaces a known application JAR in the working directory with a fresh download and restarts it.
 * search picks the first .jar there whose name is a DownloadList key, updateJAR downloads each
 * file listed for it, and on full success the constructor shows a dialog and launches that JAR
 * before exiting. jarToRun carries the chosen name from search back to the constructor. With a
 * display, SRUpdaterGUI is built first so console output also reaches its window.
 */
package com.beldelia.updater;

import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JOptionPane;

public class SRUpdater
{
    private DownloadList downloads = new DownloadList();    // Files for download
    private String jarToRun = "";                           // Main JAR name for start
    /**
     * The JVM property updater.url overrides the default; roots and names are appended by plain
     * concatenation, so the base must end with a slash.
     */
    private String updateUrl = System.getProperty("updater.url", "https://updates.example/files/downloads/");  // Update server base URL

    public SRUpdater()
    {
        // Open window only with a display
        if(!GraphicsEnvironment.isHeadless())
            new SRUpdaterGUI(this);
        // On failure nothing is launched; with a window open the JVM stays up until it is closed.
        if(search())
        {
            // Completed message
            Debugger.print("-------------- COMPLETED -------------------");

            // Message
            showCompletedMessage();

            // Run updated JAR
            runJarAndExit(jarToRun);
        }
    }

    private boolean runJar(String jarName)
    {
        ProcessBuilder pb = new ProcessBuilder("java", "-jar", jarName);
        pb.directory(new File("."));

        try
        {
            pb.start();
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    private boolean runJarAndExit(String jarName)
    {
        try
        {
            // Starts java with this process's working directory; System.exit follows at once
            // without waiting for the child.
            Process p = Runtime.getRuntime().exec("java -jar " + jarName);
            Debugger.print("Alive:" + p.isAlive());
            System.exit(0);
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The dialog is modal, so the restart waits until the user dismisses it; headless runs skip
     * it.
     */
    private boolean showCompletedMessage()
    {
        if(GraphicsEnvironment.isHeadless())
            return false;
        JOptionPane.showConfirmDialog(null, "Update completed", "Success", JOptionPane.DEFAULT_OPTION);
        return true;
    }

    // Search all files for update
    private boolean search()
    {
        // Get files list
        File[] fileList = new File(".").listFiles();

        // Search files
        for(File file:fileList)
            if(file.isFile())
            {
                String fileName = file.getName();
                // The method returns inside the loop, so only the first match is updated;
                // listFiles order is not guaranteed, so with two listed JARs present either may
                // win.
                if(fileName.endsWith(".jar") && downloads.files.containsKey(fileName))
                {
                    // Download
                    boolean result = update(file);
                    // Set start path
                    if(result)
                        jarToRun = fileName;
                    return result;
                }
            }
        return Debugger.error("No File to update");
    }

    // Update one file
    private boolean update(File file)
    {
        return updateJAR(file);
    }

    // Update existent JAR file
    private boolean updateJAR(File file)
    {
        // Get files list
        FileList fileList = downloads.files.get(file.getName());
        // The lookup always finds an entry because search only passes names that are keys.
        String root = fileList.root;

        // Failures don't stop the loop; the result is true only if every listed file arrived, e.g.
        // 1 of 1 gives true, 0 of 1 false.
        long downloaded = 0;
        // Download files
        for (int i = 0; i < fileList.files.length; i++)
        {
            String fileName =fileList.files[i];
            // E.g. root utilities/portscanner/latest/ and name BeldeLiaPortScanner.jar are
            // appended to the base; the file is saved under its bare name in the working
            // directory.
            String fileUrl = updateUrl + root + fileName;
            if (downloadFile(fileUrl, fileName))
                downloaded++;
        }
        // Completed
        return downloaded >= fileList.files.length;
    }

    // Download file
    private boolean downloadFile(String fileURL, String fileName)
    {
        // Debug message
        fileURL+="?v="+System.currentTimeMillis();
        // The timestamp query makes each request URL distinct, so URL-keyed caches don't return an
        // older copy.
        Debugger.print("Downloading:"+fileURL);

        // Init temp name
        String tempFileName = fileName + "_temp";

        FileOutputStream fos = null;
        BufferedInputStream in = null;

        try
        {
            // Open connection
            URL url = new URL(fileURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Add user agent
            connection.addRequestProperty("User-Agent", "Mozilla/4.0");
            // Set timeouts
            connection.setReadTimeout(50000);
            // 50000 ms is 50 seconds; a timeout throws into the general catch, giving false.
            connection.setConnectTimeout(50000);
            // Open inputs
            in = new BufferedInputStream(connection.getInputStream());
            // Writing to a _temp file means the real JAR is replaced only after a non-empty
            // download completes.
            fos = new FileOutputStream(tempFileName);
            // Init buffer
            byte[] dataBuffer = new byte[1024];
            int bytesRead;
            long downloadedSize = 0;

            // Download file
            while ((bytesRead = in.read(dataBuffer, 0, dataBuffer.length)) != -1)
            {
                fos.write(dataBuffer, 0, bytesRead);
                downloadedSize+=bytesRead;
            }

            // Check full download (drop if downloaded less than 1 byte)
            if(downloadedSize<1)
                return Debugger.error("Cannot download file:" + fileName);

            //Check for file exists
            File tempFile = new File(tempFileName);
            // Streams are closed before the move so the temp file is no longer held open; closing
            // again in finally has no effect.
            if(tempFile.isFile() && tempFile.exists())
            {
                // Close streams
                closeStreams(in, fos);

                // Move file
                File targetFile = new File(fileName);
                Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                // Download complete
                Debugger.print("Downloaded:" + fileName );
                return true;
            }
            return false;
        }
        catch (MalformedURLException badUrlEx)
        {
            badUrlEx.printStackTrace();
            return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            // Close streams
            closeStreams(in,fos);
        }
    }

    // Close streams
    private void closeStreams(BufferedInputStream in,FileOutputStream fos)
    {
        // Close inputs
        if (in != null) try
        {
            in.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Close streams
        if (fos != null) try
        {
            fos.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    // Execution
    public static void main(String[] args)
    {
        // All work, including restart and exit, happens inside the constructor.
        new SRUpdater();    // Start download
    }
}
