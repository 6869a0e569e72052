/*
 * Caches one Configurator and rebuilds it when it was made for a different Dictionary, choosing
 * the gesture-capable implementation only if the platform has screen-size constants.
 */
package com.alrono.dictionary.wnfree;

import android.content.res.Configuration;

public class ConfiguratorFactory {
	private static Configurator config;
	
	public static Configurator getConfigurator(Dictionary dict) {
		if (config == null || config.getDictionary() != dict) {
			try {
				// Screen size constants exist only on newer platform versions
				Configuration.class.getDeclaredField("SCREENLAYOUT_SIZE_MASK");
				config = new AdvancedConfigurator(dict);
			}
			catch(NoSuchFieldException e) {
				config = new DefaultConfigurator(dict);
			}
		}
		
		return config;
	}
}
