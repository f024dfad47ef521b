/* Stand-in for the framework's JMX model MBean, which is not served: a javax.management RequiredModelMBean. */
package com.hp.mw.jmx.modelmbean;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.management.JMException;
import javax.management.modelmbean.InvalidTargetObjectTypeException;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;
import javax.management.modelmbean.RequiredModelMBean;

/** Manages the given resource and offers its public methods that take no arguments as operations. */
public class ExtendedModelMBean extends RequiredModelMBean {
    public ExtendedModelMBean(Object resource) throws JMException, InvalidTargetObjectTypeException {
        List<ModelMBeanOperationInfo> operations = new ArrayList<ModelMBeanOperationInfo>();
        for (Method method : resource.getClass().getMethods())
            if (method.getParameterCount() == 0 && method.getDeclaringClass() != Object.class)
                operations.add(new ModelMBeanOperationInfo(method.getName(), method));

        setModelMBeanInfo(new ModelMBeanInfoSupport(resource.getClass().getName(), "Managed service",
                new ModelMBeanAttributeInfo[0], new ModelMBeanConstructorInfo[0],
                operations.toArray(new ModelMBeanOperationInfo[0]), new ModelMBeanNotificationInfo[0]));
        setManagedResource(resource, "ObjectReference");
    }
}
