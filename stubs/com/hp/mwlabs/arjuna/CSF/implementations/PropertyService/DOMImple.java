/* Stand-in for the framework's DOM property manager, which is not served: TeTORBServiceImpl only needs its class name. */
package com.hp.mwlabs.arjuna.CSF.implementations.PropertyService;

public class DOMImple {
}
