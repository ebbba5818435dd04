package com.brivelia.trustedx.client.smartwrapper;

import com.brivelia.trustedx.client.smartwrapper.exception.ConfigurationException;
import com.brivelia.trustedx.client.smartwrapper.exception.ParserException;
import com.brivelia.trustedx.client.smartwrapper.exception.SerializationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.axis.AxisEngine;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.SimpleTargetedChain;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.message.MessageElement;
import org.apache.axis.server.AxisServer;
import org.apache.axis.utils.ClassUtils;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Utility methods that can be used for the Web Service
 * Please check the method description for more information.
 * @see com.brivelia.trustedx.client.smartwrapper.SmartWrapper
 */
public class SmartWrapperUtil {

    /**
     * Name of the property to specify a .properties file with the appropriate settings.
     */
    final static String CONFIG_FILENAME_PROPERTY = "smartwrapper.propertiesFile";
    final static String DEFAULT_CONFIG_FILENAME  = "smartwrapper.properties";


    /**
     * Serializes a Web Service class to <code>String</code>.
     * @param value The Web Service class to serialize.
     * @param metaDataQName The default class name its parameters are defined in the WSDL document.
     * @param namespaceURI The default namespace URI.
     * @param localName The default local name.
     * @return A <code>String</code> with the value serialized.
     * @throws SerializationException Throws this exception if an exception occurs when writing in the output.
     * @see com.brivelia.trustedx.client.smartwrapper.SmartWrapper
     */
    public static String serialize(Object value, QName metaDataQName, String namespaceURI, String localName) throws SerializationException {
        return serialize(value, metaDataQName, namespaceURI, localName, false);
    }


    /**
     * Serializes a Web Service class to <code>String</code>.
     * @param value The Web Service class to serialize.
     * @param metaDataQName The default class name its parameters are defined in the WSDL document.
     * @param namespaceURI The default namespace URI.
     * @param addOutNamespaces If the XML declaration is written or not to the output.
     * @param localName The default local name.
     * @return A <code>String</code> with the value serialized.
     * @throws SerializationException Throws this exception if an exception occurs when writing in the output.
     * @see com.brivelia.trustedx.client.smartwrapper.SmartWrapper
     */
    public static String serialize(Object value, QName metaDataQName, String namespaceURI, String localName, boolean addOutNamespaces) throws SerializationException {
        // A null value yields null rather than an empty element.
        if (value != null) {
            StringWriter strWriter = new StringWriter();
            AxisServer axisServer = new AxisServer();
            MessageContext msgContext = new MessageContext(axisServer);
            SerializationContext srlnCxt = new SerializationContext(strWriter, msgContext);
            srlnCxt.setDoMultiRefs(false);
            // setSendDecl only controls the XML declaration; the namespace declarations of the
            // element are written either way.
            srlnCxt.setSendDecl(addOutNamespaces); //false removes <?xml version="1.0" encoding="UTF-8"?>
            // Registering a fixed prefix for the known namespaces makes the output use it instead
            // of a generated one, so the serialized XML keeps the prefix the receivers expect.
            // Only the namespace passed in gets one; nested elements of other namespaces get
            // generated prefixes.
            if ("http://www.w3.org/2000/09/xmldsig#".equals(namespaceURI)) {
                srlnCxt.getPrefixForURI("http://www.w3.org/2000/09/xmldsig#", "dsig");
            }
            
            if ("http://www.brivelia.com/TWS".equals(namespaceURI)) {
                srlnCxt.getPrefixForURI("http://www.brivelia.com/TWS", "css");
            }
	        if ("http://www.docs.oasis-open.org/dss/2004/06/oasis-dss-1.0-core-schema-wd-27.xsd".equals(namespaceURI)) {
	            srlnCxt.getPrefixForURI("http://www.docs.oasis-open.org/dss/2004/06/oasis-dss-1.0-core-schema-wd-27.xsd", "dss");
	        }
	        if ("http://uri.etsi.org/01903/v1.3.2#".equals(namespaceURI)) {
	            srlnCxt.getPrefixForURI("http://uri.etsi.org/01903/v1.3.2#", "xades");
	        }
           	try {
                // The element is named from namespaceURI and localName, while metaDataQName picks
                // the type mapping used to write the value. The Boolean.FALSE arguments are passed
                // straight to Axis as they stand.
                srlnCxt.serialize(new QName (namespaceURI, localName), null, value, metaDataQName, Boolean.FALSE, Boolean.FALSE);
                strWriter.flush();
                strWriter.close();
            }
            catch (IOException e) {
                throw new SerializationException(e);
            }
            return strWriter.toString();
        }
        else {
            return null;
        }
    }


    /**
     * Get the first child node with the name specified, from a <code>MessageElement</code>
     * node returning the first occurrence.
     * @param node The <code>MessageElement</code> child node that will be used to do the search.
     * @param nodeName The name of the node to search.
     * @return A <code>MessageElement</code> child node with the name specified.
     * @see #getSubNode(MessageElement node, String nodeName, int pos)
     */
    static MessageElement getSubNode(MessageElement node, String nodeName) {
        return getSubNode(node, nodeName, 0);
    }


    /**
     * Get the child node with the name specified, from a <code>MessageElement</code>
     * node, in the position indicate.
     * @param node The <code>MessageElement</code> child node that will be used to do the search.
     * @param nodeName The name of the node to search.
     * @param pos The child node position.
     * @return A <code>MessageElement</code> child node with the name specified.
     */
    static MessageElement getSubNode(MessageElement node, String nodeName, int pos) {
		MessageElement retval = null;
		if (node != null) {
			Iterator nodi = node.getChildElements();
			if (nodi != null) {
				while (nodi.hasNext()) {
					Object temp = nodi.next();
					if (temp != null && temp instanceof MessageElement) {
						MessageElement currentNode = (MessageElement) temp;
						String tagName = currentNode.getTagName();
						// When the requested name has no prefix, the child's prefix is dropped
						// before comparing, so "Foo" matches "ns:Foo". A prefixed name must match
						// the prefix exactly, so "a:Foo" never matches "b:Foo" even in the same
						// namespace.
						if (nodeName.indexOf(':') == -1)
							tagName = tagName.substring(tagName.indexOf(':') + 1);
						if (nodeName.equals(tagName)) {
							// pos counts only the matching children, so pos 1 is the second child
							// with that name, not the second child overall. A pos past the last
							// match, or a negative one, gives null.
							if (pos == 0) {
								retval = currentNode;
								break;
							}
							pos--;
						}
					}
				}
			}
		}
		return (retval);
	}


    /**
     * Count the number of child node with the name specified, from a <code>MessageElement</code>
     * node.
     * @param node The <code>MessageElement</code> child node that will be used to do the search.
     * @param nodeName The name of the node to search.
     * @return The number of child nodes found.
     */
    static int countSubNode(MessageElement node, String nodeName) {
		int retval = 0;
		if (node != null) {
			Iterator nodi = node.getChildElements();
			if (nodi != null) {
				while (nodi.hasNext()) {
					Object temp = nodi.next();
					if (temp != null && temp instanceof MessageElement) {
						MessageElement currentNode = (MessageElement) temp;
						String tagName = currentNode.getTagName();
						// The name rule is the same as in getSubNode, so the count agrees with the
						// positions getSubNode accepts: valid positions run from 0 to the count
						// minus 1.
						if (nodeName.indexOf(':') == -1)
							tagName = tagName.substring(tagName.indexOf(':') + 1);
						if (nodeName.equals(tagName))
							retval++;
					}
				}
			}
		}
		return (retval);
	}


    /**
     * Verify if a <code>MessageElement</code> node contains a child with the name specified.
     * @param node The <code>MessageElement</code> that will be used to do the search.
     * @param nodeName The name of the node to search.
     * @return true if a child node with the name specified is found.
     */
    static boolean hasSubNode(MessageElement node, String nodeName) {
		boolean retval = false;
		if (node != null) {
			Iterator nodi = node.getChildElements();
			if (nodi != null) {
				while (nodi.hasNext()) {
					Object temp = nodi.next();
					if (temp != null && temp instanceof MessageElement) {
						MessageElement currentNode = (MessageElement) temp;
						String tagName = currentNode.getTagName();
						if (nodeName.indexOf(':') == -1)
							tagName = tagName.substring(tagName.indexOf(':') + 1);
						// The loop does not stop at the first match; the result is the same either
						// way, only the work differs.
						if (nodeName.equals(tagName))
							retval = true;
					}
				}
			}
		}
		return retval;
	}


    /**
     * Removes an attribute from a selected node and its child elements.
     * @param node The <code>MessageElement</code> that will be used to do the search.
     * @param attributeId The attribute name.
     */
    static void removeAttributeFromChilds(MessageElement node, String attributeId) {
		if (node != null) {
			Iterator nodi = node.getChildElements();
			if (nodi != null) {
				while (nodi.hasNext()) {
					Object temp = nodi.next();
					if (temp != null && temp instanceof MessageElement) {
						MessageElement currentNode = (MessageElement) temp;
						if (currentNode.hasAttribute(attributeId))
							currentNode.removeAttribute(attributeId);
						// The recursion covers every descendant, but the node passed in keeps its
						// own attribute; only its children and their subtrees are touched.
						removeAttributeFromChilds(currentNode, attributeId);
					}
				}
			}
		}
	}


    /**
     * Creates a <code>MessageElement</code> from a String.
     * @param xmlData The msg String to parse.
     * @return <code>MessageElement</code> with the information provided.
     * @throws ParserException Throws this exception if an exception occurs when parsing the String.
     */
    public static MessageElement getMessageElementFromString(String xmlData) throws ParserException {
        if (xmlData != null) {
            Document doc = null;

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // This is called before any document builder is created, so the setting applies to
            // every parse done by this factory.
            disableDoctypes(dbf);
            try {
                // The string is parsed as characters, so an encoding its declaration names is
                // not applied to it again.
                doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xmlData)));
            }
            catch (Exception e) {
                throw new ParserException(e);
            }
            return new MessageElement(doc.getDocumentElement());
        }
        else return null;
	}


    /**
     * Rejects DOCTYPE declarations so that no external entities are resolved.
     * If the parser lacks that feature, entity references are at least not expanded.
     * @param dbf The factory to configure.
     */
    private static void disableDoctypes(DocumentBuilderFactory dbf) {
        try {
            // With this feature set, any input that has a DOCTYPE makes the parse fail, and the
            // failure comes back as ParserException.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException e) {
            dbf.setExpandEntityReferences(false);
        }
    }


    /**
     * Returns the options of the pivot handler of the given transport when the transport
     * itself has options, otherwise <code>null</code>.
     * @param engine The engine that will be used to get the options.
     * @param transportName The name of transport.
     * @return Options associated with the given
     *         transport.
     * @throws ConfigurationException Throws this exception if an exception occurs getting the options associated within the transport specified.
     */
    public static Hashtable getTransportOptions(AxisEngine engine, String transportName) throws ConfigurationException {
        SimpleTargetedChain transport = null;
        Hashtable retval = null;

        try {
            // An unknown transport name makes getTransport return null, and transport.getOptions()
            // then throws NullPointerException.
            transport = (SimpleTargetedChain) engine.getConfig().getTransport(new QName(transportName));
        }
        catch (org.apache.axis.ConfigurationException e) {
            throw new ConfigurationException(e);
        }
        // The transport's own options only decide whether anything is returned; the value returned
        // is always the pivot handler's options. A transport without options gives null.
        if ((retval = transport.getOptions()) != null ) {
            retval = transport.getPivotHandler().getOptions();
        }
	    return retval;
	}


    /**
     * Formats the SOAP part of the message with the stylesheet <code>resources/tidyxml.xslt</code>.
     * @param msg The message to format.
     * @return Formatted message, or an empty string if an error occurs.
     */
    static String fillSoap(Message msg) {
        try {
            byte[] buffer = msg.getSOAPPartAsBytes();
            // The stylesheet path is relative to the working directory of the process, not to the
            // classpath.
            StreamSource xslSource = new StreamSource(new File("resources/tidyxml.xslt"));
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transform = tFactory.newTransformer(xslSource);

            ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
            StreamSource source = new StreamSource(inputStream);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(new OutputStreamWriter(outputStream, "UTF-8"));
            transform.setOutputProperty("omit-xml-declaration", "yes");
            transform.transform(source, result);
            // The bytes were written as UTF-8 and are decoded as UTF-8.
            return outputStream.toString("UTF-8");
        }
        catch (Exception e) {
            // Any failure, including a missing stylesheet, gives an empty string, so callers
            // cannot tell it apart from an empty message.
            return "";
        }
    }


    /**
     * Serializes a DOM Level1 Node into a <code>String</code>.
     * @param parentNode The parent node to serialize.
     * @param nodeName The node to get from the parent.
     * @return serialized node.
     * @throws SerializationException Throws this exception if an exception occurs when writing in the output.
     * @see com.brivelia.trustedx.client.smartwrapper.SmartWrapper
     */
    public static String serialize(Node parentNode, String nodeName) throws SerializationException {
        return serialize(getXmlNode(parentNode, nodeName));
    }


    /**
     * Serializes a DOM Level1 Node into a <code>String</code>.
     * @param node The node to serialize.
     * @return serialized node.
     * @throws SerializationException Throws this exception if an exception occurs when writing in the output.
     * @see com.brivelia.trustedx.client.smartwrapper.SmartWrapper
     */
    public static String serialize(Node node) throws SerializationException {
        if (node != null) {
            StringWriter strWriter = new StringWriter();

            OutputFormat outputFormat = new OutputFormat();
            outputFormat.setIndenting(false);
            outputFormat.setOmitXMLDeclaration(true);
            outputFormat.setEncoding("UTF-8");

            XMLSerializer ser = new XMLSerializer(strWriter, outputFormat);
            // We want namespaces
            ser.setNamespaces(true);
            try {
                // The cast means only Element nodes can be passed in; a Document or text node
                // throws ClassCastException.
                ser.asDOMSerializer().serialize((Element)node);
            }
            catch (IOException e) {
                throw new SerializationException(e);
            }
            return strWriter.toString();
        }
        else return null;
    }


    /**
     * Get a DOM Level1 node from a Message, this will return the first occurrence.
     * @param msg The <code>Message</code> that will be used to get the node.
     * @param localName The node's localName.
     * @return Node that was queried.
     * @throws Exception Throws this exception if an exception occurs when getting the node specified.
     * @see #getXmlBodyNode(Message msg, String localName)
     */
    public static Node getXmlNode(Message msg, String localName) throws Exception {
        if (msg != null && localName != null && msg.getSOAPBody() != null) {
            DocumentBuilderFactory dbf;
            Document doc;
            Node node;
            NodeList list;

            dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            disableDoctypes(dbf);
            doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(msg.getSOAPPartAsBytes()));
            // getElementsByTagName("*") lists the descendants in document order, so the first
            // element with that local name wins whatever its namespace, and the header is searched
            // before the body.
            list = doc.getDocumentElement().getElementsByTagName("*");

            if (list != null) {
                for (int i = 0; i < list.getLength(); i++) {
                    node = list.item(i);
                    if (localName.equals(node.getLocalName())) {
                        return node;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Get a DOM Level1 node from Body, this will return the first occurrence.
     * @param msg The <code>Message</code> that will be used to get the nodes.
     * @param localName The node's localName.
     * @return Node that was queried.
     * @throws Exception Throws this exception if an exception occurs when getting the node specified.
     * @see #getXmlNode(Message msg, String localName)
     */
    public static Node getXmlBodyNode(Message msg, String localName) throws Exception {
        Node nodeBody = getXmlNode(msg, "Body");
        Node node = null;
        NodeList list;
        if (nodeBody != null) {
            // The search starts under the first element whose local name is "Body", whatever its
            // namespace.
            list = ((Element)nodeBody).getElementsByTagName("*");

            if (list != null) {
                for (int i = 0; i < list.getLength(); i++) {
                    node = list.item(i);
                    if (localName.equals(node.getLocalName())) {
                        return node;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Get a DOM Level 1 node from a Node. Example xml:
     * &lt;services&gt;
     * &lt;availableService&gt;&lt;serviceName&gt;A&lt;/serviceName&gt;&lt;authMethod&gt;B&lt;/authMethod&gt;&lt;/availableService&gt;
     * &lt;availableService&gt;&lt;serviceName&gt;C&lt;/serviceName&gt;&lt;authMethod&gt;D&lt;/authMethod&gt;&lt;/availableService&gt;
     * &lt;/services&gt;
     * To get the node &lt;authMethod&gt;B&lt;/authMethod&gt; the nodePath should be "services/availableService(0)/authMethod",
     * <p>to get the node &lt;authMethod&gt;D&lt;/authMethod&gt; the nodePath should be "services/availableService(1)/authMethod".
     * @param node The <code>Node</code> that will be used to get the nodes.
     * @param nodePath Filter for the node wanted (e.g. "/x/y/z" or "/x(3)/y(0)").
     * @return the first occurrence of the Node.
     */
    public static Node getXmlNode(Node node, String nodePath) {
        Node value = null;
        if (node != null && nodePath != null) {
            if (nodePath.equals("/")) return node;

            // A leading slash is optional: "x/y" and "/x/y" mean the same path. Names are matched
            // by getNodeName, so a prefixed element must be written with its prefix.
            String nodeName = nodePath.substring(nodePath.indexOf('/') + 1);
            String nodePathAux = null;
            int nodeIndex = 0;
            NodeList list;

            // get relative path
            if (nodeName.indexOf('/') != -1) {
                // The rest of the path keeps its leading slash and is resolved against the matched
                // node by the recursive call.
                nodePathAux = nodeName.substring(nodeName.indexOf('/'), nodeName.length());
                nodeName = nodeName.substring(0, nodeName.indexOf('/'));
            }

            // get node index
            if (nodeName.indexOf('(') != -1) {
                // "x(3)" picks the fourth matching element. A "(" with no ")" throws
                // StringIndexOutOfBoundsException, and a non-number throws NumberFormatException.
                String index = nodeName.substring(nodeName.indexOf('(') + 1, nodeName.indexOf(')'));
                nodeIndex = Integer.parseInt(index);
                nodeName = nodeName.substring(0, nodeName.indexOf('('));
            }

            // Matches are looked up among all descendants, not only direct children, so "a/b" also
            // finds a b nested deeper under a.
            list = ((Element)node).getElementsByTagName("*");

            // get node
            if (list != null) {
                for (int i = 0; i < list.getLength(); i++) {
                    Node nodeAux = list.item(i);
                    if (nodeName.equals(nodeAux.getNodeName())) {
                        if (nodeIndex == 0) {
                            if (nodePathAux != null) {
                                value = getXmlNode(nodeAux, nodePathAux);
                            }
                            else {
                                value = nodeAux;
                            }
                            // Only the chosen match is followed. When the rest of the path fails
                            // below it, null is returned and later matches are not tried.
                            break;                        
                        }
                        else {
                            nodeIndex--;
                        }
                    }
                }
            }
        }
        return value;
    }


    /**
     * Get a DOM Level1 node attribute.
     * @param node The <code>Node</code> that will be used to get the attribute.
     * @param localName The attribute name.
     * @return the attribute value.
     */
    public static String getXmlNodeAttribute(Node node, String localName) {
        String retStr = null;
        if (node != null && localName != null && !"".equals(localName)) {
            NamedNodeMap attributes = node.getAttributes();
            if (attributes != null) {
                int len = attributes.getLength();
                Node attribute = null;
                // get the attribute value
                for (int i = 0; i < len; i++) {
                    attribute = attributes.item(i);
                    // The attribute is compared by its full name, prefix included.
                    if (localName.equals(attribute.getNodeName())) {
                        retStr = attribute.getNodeValue();
                        break;
                    }
                }
            }
        }
        return retStr;
    }


    /**
     * Utility to find the Ip address, given the server host and port.
     * This is done using the <code>NetworkInterface</code> class when there is
     * only one network interface available.
     * When there is more than one network interface uses the socket class to open a connection to the server
     * and find out the IP address used.
     * @param host The host.
     * @param port The port, in the case of multiple network interfaces are available
     *  this is normally the server port.
     * @return The IP address.
     */
    static String getIpAddress(String host, int port) {
        String ip = null;
        try
        {
            // If there is only one network interface card use it's IP.
            List addresses = getAddressListFromNetworkInterfaces();
            // Loopback and wildcard addresses were filtered out, so a single remaining address is
            // taken as the machine's own address without contacting the host.
            if (addresses.size() == 1) {
                ip = ((InetAddress)addresses.get(0)).getHostAddress();
            }
            // If there is more than one network interface card use the socket
            // to access the trustedx server and obtain corresponding
            // network interface IP.
            else if (addresses.size() > 1 && !isLocalHost(host)) {
                ip = getAddressFromSocket (host, port);
            }
        }
        catch (Exception e) {}

        if (ip == null) {
            try {
                ip = InetAddress.getLocalHost().getHostAddress();
            }
            catch (UnknownHostException uhe) {}
        }

        return ip;
    }


    private static boolean isLocalHost(String hostname) throws Exception {
        InetAddress address = InetAddress.getByName(hostname);
        if (address.isAnyLocalAddress() || address.isLoopbackAddress())
            return true;

        // Check if the address is defined on any interface
        try {
            return (NetworkInterface.getByInetAddress(address) != null);
        }
        catch (SocketException e) {
            return false;
        }
    }


    private static List getAddressListFromNetworkInterfaces() throws Exception
    {
        ArrayList addresses = new ArrayList();

        Enumeration e = NetworkInterface.getNetworkInterfaces();
        while (e.hasMoreElements())
        {
            NetworkInterface ni = (NetworkInterface)e.nextElement();
            Enumeration addressEnum =  ni.getInetAddresses();
            while (addressEnum.hasMoreElements())
            {
                InetAddress address = (InetAddress)addressEnum.nextElement();
                if (!address.isAnyLocalAddress() && !address.isLoopbackAddress())
                    addresses.add(address);
            }
        }
        return addresses;
    }


    private static String getAddressFromSocket(String host, int port) throws Exception
    {
        // Connecting makes the system choose the interface that routes to the host; that
        // interface's address is the one returned. The call blocks with no timeout until the
        // connection is made or fails.
        Socket socket = new Socket(host, port);
        InetAddress address = socket.getLocalAddress();
        socket.close();
        return address.getHostAddress();
    }
         
    
    /**
     * Adds a new tag to <code>Hashtable</code>.
     * @param options The <code>Hashtable</code> to be modified.
     * @param key The key.
     * @param value The tag to be added.
     */
    static void addTag(Hashtable options, String key, String value) {
		String tags = (String) options.get(key);
		if (tags == null) tags = "";

    	// Tags are stored as a single string separated by spaces. Padding both sides with a space
    	// means only whole tags match, so "ab" is not found inside "abc". A missing key reads as
    	// no tags.
    	if ((" " + tags + " ").indexOf(" " + value + " ") == -1) {
			options.put(key, (tags + " " + value).trim());
		}
	}


    /**
     * Removes a tag to <code>Hashtable</code>.
     * @param options The <code>Hashtable</code> to be modified.
     * @param key The key.
     * @param value The tag to be removed.
     */
    static void removeTag(Hashtable options, String key, String value) {
		String tags = (String) options.get(key);

    	if ((" " + tags + " ").indexOf(" " + value + " ") != -1) {
			// Only the first occurrence is cut out. Example: tags "a b c", removing "b" joins " a"
			// and " c " into "a c" after trim.
			options.put(key, ((" " + tags + " ").substring(0, (" " + tags + " ").indexOf(" " + value + " "))
                             + " " + (" " + tags + " ").substring((" " + tags + " ").indexOf(" " + value + " ") + (" " + value + " ").length())).trim());
		}
	}


    /**
     * Get the properties settings located on the file indicated in the Java system property
     * <code>SmartWrapperUtil.CONFIG_FILENAME_PROPERTY</code>. If there isn't a property indicated
     * the default configuration file located in <code>SmartWrapperUtil.DEFAULT_CONFIG_FILENAME</code>
     * will be loaded.
     * @return A <code>Properties</code> object with the configuration for the Web Service.
     * @throws Exception Throws this exception if an exception occurs when could open or read the file specified.
     */
    public static Properties getProperties() throws Exception {
		return getProperties(CONFIG_FILENAME_PROPERTY, DEFAULT_CONFIG_FILENAME);
	}

    /**
     * Get the properties settings located on the file indicated in the Java system property
     * propertyName. If there isn't a property indicated
     * the configuration file defaultPropertyValue will be loaded.
     * @return A <code>Properties</code> object with the configuration for the Web Service.
     * @throws Exception Throws this exception if an exception occurs when could open or read the file specified.
     */
    static Properties getProperties(String propertyName, String defaultPropertyValue) throws Exception {
		InputStream inStream;
        String configFile = System.getProperty(propertyName);

        if (configFile == null) configFile = defaultPropertyValue;
        
        Properties properties = new Properties();
        try {
            // A file path is tried first; when it cannot be opened, the same name is looked up as
            // a classpath resource next to this class. When neither exists, an empty Properties is
            // returned.
            inStream = new FileInputStream(configFile);
        } catch(Exception e) {
            inStream = ClassUtils.getResourceAsStream(SmartWrapperUtil.class, configFile, true);
        }
        if  (inStream != null) {
            try {
                properties.load(inStream);
            } finally {
                inStream.close();
            }
        }
        return properties;
	}


    /**
     * Set the properties to the engine.
     * @param engine The <code>AxisEngine</code> that will be used to set the properties.
     * @param properties The <code>Properties</code> object with the configuration for the Web Service.
     * @throws ConfigurationException Throws this exception if an exception occurs when could set the properties in the engine.
     */
	public static void setProperties(AxisEngine engine, Properties properties) throws ConfigurationException {
		Enumeration propertiesNames = properties.keys();
		while (propertiesNames.hasMoreElements()) {
			String propertyName = (String) propertiesNames.nextElement();
			try {
				// The prefix picks the handler and is stripped from the key; any other key goes to
				// the "sender" handler unchanged. A handler name missing from the configuration
				// makes getHandler return null, which throws here.
				if (propertyName.startsWith("req-log.")) {
					String key = propertyName.substring("req-log.".length());
					engine.getConfig().getHandler(new QName("req-log")).getOptions().put(key, properties.getProperty(propertyName));
				} else if (propertyName.startsWith("res-log.")) {
					String key = propertyName.substring("res-log.".length());
					engine.getConfig().getHandler(new QName("res-log")).getOptions().put(key, properties.getProperty(propertyName));
				} else if (propertyName.startsWith("authN.")) {
					String key = propertyName.substring("authN.".length());
					engine.getConfig().getHandler(new QName("authN")).getOptions().put(key, properties.getProperty(propertyName));
				} else {
					engine.getConfig().getHandler(new QName("sender")).getOptions().put(propertyName, properties.getProperty(propertyName));
					if ("Request.loadPath".equals(propertyName)) {
						engine.getConfig().getHandler(new QName("req-log")).getOptions().put("loadPath", properties.getProperty(propertyName));
					}
					if ("Response.savePath".equals(propertyName)) {
						// Response.savePath is copied to the response log handler under the key
						// "loadPath", the same key that Request.loadPath gets on the request side.
						engine.getConfig().getHandler(new QName("res-log")).getOptions().put("loadPath", properties.getProperty(propertyName));
					}
				}
			} catch (org.apache.axis.ConfigurationException e) {
				throw new ConfigurationException(e);
			}
		}
	}

    /**
     * Set the properties settings located on the file indicated in the Java system property
     * <code>SmartWrapperUtil.CONFIG_FILENAME_PROPERTY</code>. If there isn't a property indicated
     * the default configuration file located in <code>SmartWrapperUtil.DEFAULT_CONFIG_FILENAME</code>
     * will be loaded.
     * @param engine The <code>AxisEngine</code> that will be used to set the properties.
     * @throws ConfigurationException Throws this exception if an exception occurs when could set the properties in the engine.
     * @see com.brivelia.trustedx.client.smartwrapper.SmartWrapper
     */
    public static void setProperties(AxisEngine engine) throws ConfigurationException {
        Properties properties = null;
        try {
	        properties = getProperties();
	    } catch (Exception e) {
	        throw new ConfigurationException(e);
		}
	    setProperties(engine, properties);
    }
}
