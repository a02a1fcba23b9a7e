/*
 * Stand-in for the platform's form maker services; not the platform's code. Both documents are
 * read from the blueprints xstore.
 */
package com.ixteza.xplatform;

import com.ixteza.utils.xml.XDocument;

import java.io.File;

import org.w3c.dom.Element;

/**
 * Answers get_formmaker_application with the project's application.xml and
 * get_formmaker_config with the common formmaker_config.xml.
 */
public class FormMakerService {

    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XFACT = "http://www.ixteza.com/xfactory";

    private final XStoreService xstore;

    public FormMakerService(XStoreService xstore) {
        this.xstore = xstore;
    }

    void answer(XDocument request, XDocument response) {
        request.addNamespace("soap", SOAP);
        request.addNamespace("xfact", XFACT);
        String name = request.selectString("local-name(/soap:Envelope/soap:Body/*)");
        File file;
        if (name.equals("get_formmaker_application")) {
            file = xstore.file("blueprints",
                    request.selectString("/soap:Envelope/soap:Header/xfact:project_details/xfact:blueprint_location")
                    + "/" + request.selectString("/soap:Envelope/soap:Header/xfact:project_details/xfact:project")
                    + "/application", "application.xml");
        } else if (name.equals("get_formmaker_config")) {
            file = xstore.file("blueprints", "common", "formmaker_config.xml");
        } else {
            throw new XPlatformException("No form maker service answers " + name);
        }
        XDocument answer = new XDocument("<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body><" + name
                + " xmlns=\"" + XFACT + "\"><response><outcome>" + (file.isFile() ? "success" : "fail")
                + "</outcome></response></" + name + "></soap:Body></soap:Envelope>");
        if (file.isFile()) {
            Element responseElement = (Element) answer.getRootNode().getFirstChild().getFirstChild().getFirstChild();
            responseElement.appendChild(answer.getDocument().importNode(new XDocument(file).getRootNode(), true));
        }
        response.setDocument(answer.getDocument());
    }
}
