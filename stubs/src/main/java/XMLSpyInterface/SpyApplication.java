/*
 * Stand-in for the XMLSpy desktop editor's application object; not XMLSpy's code. It opens
 * nothing: it records and prints each document opened.
 */
package XMLSpyInterface;

/**
 * The one running editor application. Documents opened are kept until it quits.
 */
public class SpyApplication {

    /** Non-zero: the editor is available. */
    public long m_nApplicationPtr = 1;

    private static final SpyDocuments DOCUMENTS = new SpyDocuments();

    public SpyDocuments GetDocuments() {
        return DOCUMENTS;
    }

    public void ShowApplication(boolean show) {
    }

    public void SetVisible(boolean visible) {
    }

    /** Lets go of this handle; the application keeps running. */
    public void ReleaseInstance() {
    }

    /** Ends the application, closing its documents. */
    public void Quit() {
        DOCUMENTS.closeAll();
    }
}
