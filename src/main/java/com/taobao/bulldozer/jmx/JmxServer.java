/*
 * Exposes managed beans over JMX through an HTML adaptor that requires a login. The constructor
 * loads bean descriptions from a descriptor stream, gets the MBean server from the commons-modeler
 * registry, and starts the adaptor on the configured port with the configured user and password.
 * running becomes true only if every step succeeds. registerMBean then wraps objects as model
 * MBeans, using the descriptor named after each object's simple class name, and does nothing when
 * running is false.
 */
package com.taobao.bulldozer.jmx;

import com.sun.jdmk.comm.AuthInfo;
import com.sun.jdmk.comm.HtmlAdaptorServer;

import java.io.IOException;
import java.io.InputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.modelmbean.ModelMBean;

import org.apache.commons.modeler.ManagedBean;
import org.apache.commons.modeler.Registry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmxServer {

    public static final Logger log = LoggerFactory.getLogger(JmxServer.class);

    private  MBeanServer server = null;

    private boolean running = false;

    private Registry registry;

    /**
     * Read once per instance, default 8850. A non-numeric value makes Integer.valueOf throw
     * NumberFormatException before the constructor body runs.
     */
    private final int port = Integer.valueOf(System.getProperty("vstore.management.jmx.port",
        "8850"));

    private final String user = System.getProperty("vstore.management.jmx.user");

    private final String password = System.getProperty("vstore.management.jmx.password");

    public JmxServer() {
        this(Thread.currentThread().getContextClassLoader()
            .getResourceAsStream("mbeans-descriptors.xml"));
    }

    public JmxServer( InputStream mbeansDescriptorStream) {
        // A missing descriptor resource leaves running false, so later registrations do nothing.
        if (null == mbeansDescriptorStream) {
           log.warn("无法加载Mbean信息,为开启JMX服务");
        } else {

            try {
                registry = Registry.getRegistry(null, null);
                registry.loadMetadata(mbeansDescriptorStream);
                server = registry.getMBeanServer();
                ObjectName adapterName = new ObjectName("VstoreAgent:name=htmladapter,port=" + port);
                // Missing credentials abort startup through the catch below, so running stays
                // false.
                if (null == user || null == password) {
                    throw new IllegalStateException("vstore.management.jmx.user and vstore.management.jmx.password are not set");
                }
                HtmlAdaptorServer adapter = new HtmlAdaptorServer(port, new AuthInfo[] { new AuthInfo(user, password) });
                server.registerMBean(adapter, adapterName);
                adapter.start(); 
                log.info("start JMX Service,listener {}.....", port);
                running = true;
            } catch (Exception e) {
                log.error("Problem while regitering MBeans instances.", e);
            }finally{
                try {
                    mbeansDescriptorStream.close();
                } catch (IOException e) {
                    log.error("close mbeans - descriptor Stream error", e);
                }
            }
        }
    }

    public void start() {

    }

    public void registerMBean(Object instance, String name) throws Exception {
        if (running) {
            ManagedBean managed = registry.findManagedBean(instance.getClass().getSimpleName());
            // For example, descriptor domain "app" and name "Cache" give object name
            // "app:name=Cache".
            ObjectName jmxName = new ObjectName(managed.getDomain() + ":name=" + name);
            ModelMBean jmxBean = managed.createMBean(instance);
            server.registerMBean(jmxBean, jmxName);
            log.info("Register " + instance.getClass().getSimpleName() + " instance.");
        }
    }

    /**
     * Uses the simple class name as the name part as well.
     */
    public void registerMBean(Object instance) throws Exception {
        if (running) {
            registerMBean(instance, instance.getClass().getSimpleName());
        }
    }

}
