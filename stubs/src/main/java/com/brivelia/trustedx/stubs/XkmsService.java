// Part of the server stand-in (see StandInServer), not the server itself.
package com.brivelia.trustedx.stubs;

import static com.brivelia.trustedx.stubs.StandInServer.att;
import static com.brivelia.trustedx.stubs.StandInServer.attr;
import static com.brivelia.trustedx.stubs.StandInServer.children;
import static com.brivelia.trustedx.stubs.StandInServer.newId;

import com.brivelia.trustedx.stubs.StandInServer.Exchange;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Stand-in of the XKMS service: a Compound request gets one register result per register request,
 * in order, each echoing its request's Id; an Id the stand-in has already registered is refused.
 */
class XkmsService implements StandInServer.Operations {
    static final String XKMS_NS = "http://www.w3.org/2002/03/xkms#";

    private final Set<String> registered = new HashSet<String>();

    public String answer(Exchange x) {
        if (!XKMS_NS.equals(x.body.getNamespaceURI()) || !"CompoundRequest".equals(x.body.getLocalName())) {
            return null;
        }
        StringBuilder results = new StringBuilder();
        for (Element request : children(x.body, "RegisterRequest")) {
            String id = attr(request, "Id");
            boolean accepted = id != null && registered.add(id);
            results.append("<xkms:RegisterResult").append(att("Id", newId()))
                    .append(att("RequestId", id)).append(att("ResultMajor", accepted ? "xkms:Success" : "xkms:Sender"))
                    .append(accepted ? "" : att("ResultMinor", "xkms:Refused")).append("/>");
        }
        return "<xkms:CompoundResult xmlns:xkms=\"" + XKMS_NS + "\"" + att("Id", newId())
                + att("RequestId", attr(x.body, "Id")) + att("ResultMajor", "xkms:Success") + ">" + results
                + "</xkms:CompoundResult>";
    }
}
