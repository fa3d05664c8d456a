/*
 * Indexes node descriptions twice: as the flat list descs, and as the tree foxDescs, where each
 * description sits in nested FoxDescCategory objects named by the "/"-separated parts of its path.
 * add, remove and setFoxDescs keep both in step and fire "foxDescs". Templates are a separate flat
 * list found by id, with no events.
 */
package com.cydalia.access;

import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.ArrayList;
import java.util.List;

public class FoxDescriptions extends AbstractModelObject {
	private List<FoxNodeDesc> descs = new ArrayList<FoxNodeDesc>();
	/**
	 * Top level of the tree: categories plus descriptions whose path is null or empty.
	 */
	private List<AbstractModelObject> foxDescs = new ArrayList<AbstractModelObject>();
	private List<FoxTemplateDesc> templates = new ArrayList<FoxTemplateDesc>();
	
	public void add(FoxNodeDesc fd) {
		if (descs == null) descs = new ArrayList<FoxNodeDesc>();
		descs.add(fd);
		List<AbstractModelObject> objects = getPathContainerObject(fd.getPath());
		objects.add(fd);		
		System.out.println("add:" +fd.getId()+", path:"+fd.getPath());
		firePropertyChange("foxDescs", null, foxDescs);
		System.out.println("addFoxDesc fire...");
	}
	
	public void remove(FoxNodeDesc fd) {
		if (descs != null) descs.remove(fd);
		List<AbstractModelObject> objects = getPathContainerObject(fd.getPath());
		objects.remove(fd);
		deleteEmptyCategories(fd.getPath());
		firePropertyChange("foxDescs", null, foxDescs);
	}
	
	public void removeTemplate(FoxTemplateDesc td) {
		templates.remove(td);
	}
	
	public void addTemplate(FoxTemplateDesc td) {
		templates.add(td);
	}
	
	public FoxTemplateDesc getTemplate(String uid) {
		  for ( FoxTemplateDesc fd : templates ) {
			  if (fd.getId().equals(uid)) return fd;
		  }
		return null;
	}
	
	public List<AbstractModelObject> getFoxDescs() {
		return foxDescs;
	}
		
	/**
	 * When the current list is null or empty, or fd is null, fd replaces it; otherwise only
	 * entries with new ids are appended, so descs {a, b} plus {b', c} gives {a, b, c}. The tree is
	 * then rebuilt into a new list.
	 */
	public void setFoxDescs(List<FoxNodeDesc> fd) {
		if (descs == null || descs.isEmpty()|| fd == null) { 
			this.descs = fd; 
		} else {
			for (FoxNodeDesc newFd : fd) {
				boolean found = false;
				for (FoxNodeDesc d : descs) {
					if (d.getId().equals(newFd.getId())) {
						found = true;
						break;
					}
				}
				if (!found) descs.add(newFd);
			}
		}
		// After setFoxDescs(null) descs is null, so the old tree stays and no event fires.
		if (descs == null) return;
		List<AbstractModelObject> old = foxDescs; 
		foxDescs = new ArrayList<AbstractModelObject>();
		for (FoxNodeDesc f : this.descs) {
			List<AbstractModelObject> objects = getPathContainerObject(f.getPath());
			objects.add(f);		
		}
		firePropertyChange("foxDescs", old, foxDescs);
	}
	

	public List<FoxNodeDesc> getFoxDespriptions() {
		return descs;
	}
	
	/**
	 * Walks the path one segment at a time, creating any missing category, and returns the object
	 * list of the last one; "io/digital" yields the list inside "digital" inside "io". Two slashes
	 * in a row give a category with an empty name.
	 */
	private List<AbstractModelObject> getPathContainerObject(String path) {
		List<AbstractModelObject> objects = foxDescs;
		if (path == null || path.isEmpty()) return objects;
		
		String[] split = path.split("/");
		for (String s : split) {
			FoxDescCategory catExists = null;
			  for ( Object o : objects ) {
				  if (!(o instanceof FoxDescCategory)) continue;
				  String cat = ((FoxDescCategory) o).getName();
				  if (s.equals(cat)) {
					  catExists = (FoxDescCategory) o;
					  objects = catExists.getObjects();
					  break;
					}
			  }
			  if (catExists == null) {
				  FoxDescCategory category = new FoxDescCategory();
				  category.setName(s);
				  objects.add(category);
				  objects = category.getObjects();
			  }
		}
		return objects;
	}

	/**
	 * Collects the existing categories along the path without creating any, then removes empty
	 * ones deepest first; emptying "digital" in "io/digital" can thus leave "io" empty, and it
	 * goes in the same pass.
	 */
	private void deleteEmptyCategories(String path) {
		List<AbstractModelObject> objects = foxDescs;
		List<FoxDescCategory> cats = new ArrayList<FoxDescCategory>();
		if (path == null || path.isEmpty()) return;
		
		String[] split = path.split("/");
		for (String s : split) {
			FoxDescCategory catExists = null;
			  for ( Object o : objects ) {
				  if (!(o instanceof FoxDescCategory)) continue;
				  String cat = ((FoxDescCategory) o).getName();
				  if (s.equals(cat)) {
					  catExists = (FoxDescCategory) o;
					  cats.add(catExists);
					  objects = catExists.getObjects();
					  break;
					}
			  }
		}
		
		for ( int i = cats.size(); i > 0; i--) {
			FoxDescCategory c = cats.get(i-1);
			if ( c.getObjects().isEmpty() ) {
				if ( ( i - 1 ) > 0 ) {
					FoxDescCategory parent = cats.get(i-2);
					parent.removeCategory(c);
				} else {
					foxDescs.remove(c);
				}
			}
		}
	}
	
	public List<FoxTemplateDesc> getTemplates() {
		return templates;
	}
	
	/**
	 * Same merge-by-id rule as setFoxDescs, but fires no event.
	 */
	public void setTemplates(List<FoxTemplateDesc> templates) {
		if (this.templates == null || this.templates.isEmpty() || templates == null) {
			this.templates = templates;
		} else {
			for (FoxTemplateDesc newTd : templates) {
				boolean found = false;
				for (FoxTemplateDesc td : this.templates) {
					if (td.getId().equals(newTd.getId())) {
						found = true;
						break;
					}
				}
				if (!found) this.templates.add(newTd);
			}
		}
	}

	/**
	 * Same lookup as getTemplate, but also returns null when the template list itself is null.
	 */
	public FoxTemplateDesc getTemplateDesc(String ref) {
		if (templates != null) {
		  for ( FoxTemplateDesc td : templates ) {
			  if (td.getId().equals(ref)) return td;
		  }
		}
		return null;
	}
}
