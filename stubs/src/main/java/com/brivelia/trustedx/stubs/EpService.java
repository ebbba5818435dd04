// Part of the server stand-in (see StandInServer), not the server itself.
package com.brivelia.trustedx.stubs;

import static com.brivelia.trustedx.stubs.StandInServer.child;
import static com.brivelia.trustedx.stubs.StandInServer.text;

import com.brivelia.trustedx.stubs.StandInServer.Exchange;
import com.brivelia.trustedx.stubs.StandInServer.Fault;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in of the entity profile service (TWSEP): Count and Delete evaluate the request's XPath
 * over the entity profiles of the data file (a document whose root element is "entities").
 */
class EpService implements StandInServer.Operations {
    private final Document entities;

    EpService(StandInServer server) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        entities = dbf.newDocumentBuilder().newDocument();
        entities.appendChild(entities.importNode(child(server.data.getDocumentElement(), "entities"), true));
    }

    public String answer(Exchange x) throws Exception {
        if (!StandInServer.TWS_NS.equals(x.body.getNamespaceURI())) {
            return null;
        }
        if ("TwsEPCountArg".equals(x.body.getLocalName())) {
            return "<css:TwsEPCountRes xmlns:css=\"" + StandInServer.TWS_NS + "\"><css:Result>Success</css:Result><css:Data>"
                    + select(x.body).getLength() + "</css:Data></css:TwsEPCountRes>";
        }
        if ("TwsEPDeleteArg".equals(x.body.getLocalName())) {
            NodeList nodes = select(x.body);
            StringBuilder removed = new StringBuilder();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);
                if (n instanceof Element && n.getParentNode() instanceof Element) {
                    removed.append(StandInServer.xml(n));
                    n.getParentNode().removeChild(n);
                }
            }
            return "<css:TwsEPDeleteRes xmlns:css=\"" + StandInServer.TWS_NS + "\"><css:Result>Success</css:Result>"
                    + "<css:RepositoryInfo>" + removed + "</css:RepositoryInfo></css:TwsEPDeleteRes>";
        }
        return null;
    }

    private NodeList select(Element request) throws Fault {
        String xpath = text(child(request, "xpath"));
        if (xpath == null) {
            throw new Fault("Client", "no xpath in the request");
        }
        try {
            return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, entities, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new Fault("Client", "malformed XPath or not a node set: " + xpath);
        }
    }
}
