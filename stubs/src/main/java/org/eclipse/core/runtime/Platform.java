// Stand-in for the Eclipse runtime's Platform (host, not rebuilt): getBundle finds the bundle
// whose META-INF/MANIFEST.MF on the class path has that Bundle-SymbolicName, and answers
// getHeaders from that manifest; it returns null when there is none.
package org.eclipse.core.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;

public class Platform {
	public static Bundle getBundle(String symbolicName) {
		try {
			for (URL url : Collections.list(Platform.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
				Manifest manifest;
				try (InputStream in = url.openStream()) {
					manifest = new Manifest(in);
				}
				String name = manifest.getMainAttributes().getValue("Bundle-SymbolicName");
				if (name != null && name.split(";")[0].trim().equals(symbolicName)) {
					Hashtable<String, String> headers = new Hashtable<String, String>();
					for (Map.Entry<Object, Object> header : manifest.getMainAttributes().entrySet()) {
						headers.put(header.getKey().toString(), header.getValue().toString());
					}
					return (Bundle) Proxy.newProxyInstance(Platform.class.getClassLoader(), new Class<?>[] { Bundle.class },
							(proxy, method, args) -> {
								if (method.getName().equals("getHeaders")) {
									return headers;
								}
								throw new UnsupportedOperationException(method.getName());
							});
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
