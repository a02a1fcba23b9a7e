package com.ixteza.editorview;

import XMLSpyInterface.SpyApplication;

/**
 * This class is a thread which is resonsible for starting the XMLSpy app process, and opening
 * files in the xml application.
 * 
 */
public class SpyAppThread extends Thread {

    private SpyApplication spyApp;

    private boolean keepChecking = true;

    private String fileToLoad;

    /**
     * Constructor
     * 
     * @param name
     *            the name of the thread
     */
    public SpyAppThread(String name) throws InstantiationException {
        super(name);
        // Determine if the SpyAppliation library can actually initialise.
        SpyApplication testSpyApp = new SpyApplication();
        if (testSpyApp.m_nApplicationPtr == 0) {
            throw new InstantiationException(
                    "Unable to initialise SpyApplication.  Is XMLSpy installed correctly?");
        } else {
            // determine if we already have an instance of the SpyApplication app running
            if (testSpyApp.GetDocuments().Count() > 0) {
                // There are already documents loaded
                testSpyApp.ReleaseInstance();
            } else {
                testSpyApp.Quit();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Thread#run()
     */
    public synchronized void run() {
        spyApp = new SpyApplication();
        while (keepChecking) {
            if (fileToLoad != null) {
                // Check to make sure that the application and documents are in an initialised state (not null)
                if (spyApp == null || spyApp.GetDocuments() == null) {
                    // either the application or the documents inside the application have been 'closed', we will reload the application
                    spyApp = new SpyApplication();
                }
                spyApp.GetDocuments().OpenFile(fileToLoad, true);
                spyApp.ShowApplication(true);
                spyApp.SetVisible(true);
                fileToLoad = null;
            }
            try {
                wait();
            } catch (InterruptedException e) {
                // Loop round and check the flags again
            }
        }
        spyApp.ReleaseInstance();
    }

    /**
     * This method ensures that this thread will finish, which in turn should release the
     * SpyApplication instance.
     * 
     */
    public synchronized void quitSpy() {
        keepChecking = false;
        notifyAll();
    }

    /**
     * This method sets a file to load.  The actual load happens under the run() method.
     * 
     * @param filename
     *            the file to open
     */
    public synchronized void loadFile(String filename) {
        fileToLoad = filename;
        notifyAll();
    }
}
