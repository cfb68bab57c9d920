/*
 * Stand-in for the platform's metadata server: holds objects with an id, a name and a type, and
 * finds those whose attribute named by a filter ("Id", "Name" or "Type") equals the filter's value.
 */
package com.ralnoro.services.information;

import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.util.ArrayList;
import java.util.List;

public class LocalInformationService implements InformationServiceInterface {
	private final List<Metadata> objects = new ArrayList<Metadata>();

	public synchronized void add(String id, String name, String type) {
		objects.add(new Metadata(id, name, type));
	}

	@Override
	public synchronized List search(UserContextInterface user, Filter filter) {
		List<MetadataInterface> found = new ArrayList<MetadataInterface>();
		for (Metadata object : objects) {
			if (filter.getValue().equals(object.get(filter.getAttribute()))) {
				found.add(object);
			}
		}
		return found;
	}

	private static class Metadata implements MetadataInterface {
		private final String id;
		private final String name;
		private final String type;

		Metadata(String id, String name, String type) {
			this.id = id;
			this.name = name;
			this.type = type;
		}

		String get(String attribute) {
			return "Id".equals(attribute) ? id : "Name".equals(attribute) ? name : "Type".equals(attribute) ? type : null;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getType() {
			return type;
		}
	}
}
