/*
 * Exposes a ConfigRESTClient to Spring: getObject builds it from the inherited settings and keeps
 * the last one built, and destroy closes that one when the context shuts down.
 */
package com.jd.cachecloud.cfs.client;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;

/**
 * Spring integrate supported.
 * 
 * 
 */
public class ConfigRESTClientFactoryBean extends ConfigRESTClientFactory implements FactoryBean, DisposableBean {

    private ConfigClient client;

    @Override
    public Object getObject() throws Exception {
        client = create();
        return client;
    }

    @Override
    public Class<?> getObjectType() {
        return ConfigClient.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public void destroy() throws Exception {
        if (client != null) {
            client.close();
        }
    }
}
