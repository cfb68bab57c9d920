/*
 * Stand-in for the framework's ApplicationConfiguration: an application's name, with its product
 * name, product id and description read from its settings.
 */
package com.ralnoro.framework.config;

import java.util.Properties;

public class ApplicationConfiguration {
	private final String name;
	private final Properties settings;

	public ApplicationConfiguration(String name, Properties settings) {
		this.name = name;
		this.settings = settings;
	}

	public String getName() {
		return name;
	}

	public String getProductName() {
		return settings.getProperty("App.ProductName");
	}

	public String getProductId() {
		return settings.getProperty("App.ProductId");
	}

	public String getDescription() {
		return settings.getProperty("App.Description");
	}
}
