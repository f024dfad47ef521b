/* Stand-in for the service framework (the host that loads the services), which is not served: only what the services and the example call. */
package com.hp.mw.csf;

import org.w3c.dom.Document;

/** A service's XML configuration; a document with no root element means "use system defaults". */
public interface Configuration {
    Document getDocument();
}
