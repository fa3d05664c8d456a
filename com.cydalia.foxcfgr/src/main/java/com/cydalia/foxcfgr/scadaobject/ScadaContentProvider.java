/*
 * Supplies a two-level JFace tree: the ScadaTypes input gives the ScadaType roots, and each type
 * gives its ScadaObjectInfo children. Children depend on a flag held by the SOComposite's
 * ScadaTypes. When the flag is set, only the highest version for each symbolic name is returned.
 * The flag is read on every getChildren call, so the viewer must refresh to reflect a change.
 */
package com.cydalia.foxcfgr.scadaobject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;

public class ScadaContentProvider implements ITreeContentProvider {

    /**
     * Read only to reach the current ScadaTypes and its showNewestVersionOnly flag.
     */
    private SOComposite composite;
    
    public ScadaContentProvider(SOComposite composite) {
        this.composite = composite;
    }
    
    @Override
    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof ScadaTypes) {
            ScadaTypes st = (ScadaTypes) inputElement;
            return st.getTypes().toArray();
        } else {
            // Returns null rather than an empty array for any input that is not a ScadaTypes.
            return null;
        }
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof ScadaType) {
            ScadaType st = (ScadaType)parentElement;
            List<ScadaObjectInfo> scadaObjectInfos = st.getScadaObjectInfos();
            // Reads the flag from the composite's current ScadaTypes, not from the element, so
            // every type follows the same setting.
            if (composite.getScadaTypes().getShowNewestVersionOnly()) {
                scadaObjectInfos = sortNewestVersion(st.getScadaObjectInfos());
            }
            return scadaObjectInfos.toArray();
        } else {
            return null;
        }
    }

    @Override
    public Object getParent(Object element) {
        // Without parent links, the viewer cannot work upward from a child, for example to reveal
        // it.
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        // Every type reports children even when its list is empty, so an expand arrow can show on
        // an empty type.
        if (element instanceof ScadaType) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps one entry per symbolic name, in the order each name is first seen, and picks the
     * highest version. Example: [A v1, B v1, A v2] gives [A v2, B v1]. The input list is left
     * unchanged.
     */
    private List<ScadaObjectInfo> sortNewestVersion(
            List<ScadaObjectInfo> scadaObjectInfos) {
        List<String> sortedNames = new LinkedList<String>();
        Map<String, List<ScadaObjectInfo>> scadaObjectInfosMap
            = new HashMap<String, List<ScadaObjectInfo>>();

        for (ScadaObjectInfo soi : scadaObjectInfos) {
            List<ScadaObjectInfo> sortedScadaObjectInfos 
                = scadaObjectInfosMap.get(soi.getSymbolicName());
            if (sortedScadaObjectInfos == null) {
                sortedScadaObjectInfos = new LinkedList<ScadaObjectInfo>();
                // Recording names in a list keeps first-seen order, which the HashMap keys alone
                // would not give.
                sortedNames.add(soi.getSymbolicName());
                scadaObjectInfosMap.put(soi.getSymbolicName(), sortedScadaObjectInfos);
            }
            sortedScadaObjectInfos.add(soi);
        }
        
        List<ScadaObjectInfo> showedScadaObjectInfos = new LinkedList<ScadaObjectInfo>();
        for (String key : sortedNames) {
            List<ScadaObjectInfo> scadaObjectInfosByKey 
                = scadaObjectInfosMap.get(key);
            if (scadaObjectInfosByKey.size() == 1) {
                showedScadaObjectInfos.add(scadaObjectInfosByKey.get(0));
            } else {
                ScadaObjectInfo newestObi = scadaObjectInfosByKey.get(0);
                for (ScadaObjectInfo soi : scadaObjectInfosByKey) {
                    // The strict comparison means the earliest entry wins when versions compare
                    // equal.
                    if (newestObi.getVersion().compareTo(soi.getVersion()) < 0) {
                        newestObi = soi;
                    }
                }
                showedScadaObjectInfos.add(newestObi);
            }
        }
        
        return showedScadaObjectInfos;
    }

}
