/*
 * Builds a local Shiro filter factory bean, sets an empty named-filter map on it and reads its
 * filter chain definition map.
 */
package com.github.cysato.open.shiro.config;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;

import org.apache.shiro.spring.web.ShiroFilterFactoryBean;

public class ShiroAutoConfigure {

    public void configure() {
        ShiroFilterFactoryBean shiroFilterFactoryBean = new ShiroFilterFactoryBean();

        Map<String, Filter> filterMap = new HashMap<>();

        shiroFilterFactoryBean.setFilters(filterMap);

        shiroFilterFactoryBean.getFilterChainDefinitionMap();
    }
}
