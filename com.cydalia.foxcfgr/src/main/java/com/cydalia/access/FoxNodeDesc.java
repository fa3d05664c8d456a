/*
 * Describes a node type: its identity fields, flags, enumerations, template ids and event and
 * property descriptors. getName, getDesc and the three descriptor getters prefer the texts from an
 * attached DocNodeDesc when one is set. The descriptor getters build a fresh merged list on each
 * call, with the node's own descriptors first and then those of each template descriptor in order.
 * getEnumByData finds an enumeration named in a comma-separated data string, looking first in the
 * node's own enums and then in the templates' enums.
 */
package com.cydalia.access;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * class representing foxNodeDescs from node database
 * 
 * 
 */
public class FoxNodeDesc extends AbstractModelObject {

    private String id;

    private String desc;

    private String version;

    private Image image;

    private String name;

    private String manuf;

    private String path;

    /**
     * Not filled by the JSON constructor, which only reads tplIds; it is set through
     * setTemplateDescs. Until then the getters see no template descriptors.
     */
    private List<FoxTemplateDesc> tplDescs;

    private List<FoxEventDesc> inDescs;

    private List<FoxEventDesc> outDescs;

    private List<FoxPropertyDesc> propDescs;

    private int flags;

    private String sysTag;

    private List<FoxEnumeration> enums;

    private List<String> tplIds;

    /**
     * Localized or documented texts; when non-null, its names and descriptions override the stored
     * ones in the getters.
     */
    private DocNodeDesc docDesc = null;

    /**
     * The later fields are assigned through their setters.
     */
    @JsonCreator
    public FoxNodeDesc(@JsonProperty("id") String id, @JsonProperty("desc") String desc,
            @JsonProperty("version") String version, @JsonProperty("name") String name,
            @JsonProperty("manuf") String manuf, @JsonProperty("path") String path,
            @JsonProperty("flags") int flags, @JsonProperty("sysTag") String sysTag,
            @JsonProperty("enums") List<FoxEnumeration> enums, @JsonProperty("tplIds") List<String> tplIds,
            @JsonProperty("inDescs") List<FoxEventDesc> inDescs, @JsonProperty("outDescs") List<FoxEventDesc> outDescs,
            @JsonProperty("propDescs") List<FoxPropertyDesc> propDescs) {
        this.id = id;
        this.desc = desc;
        this.version = version;
        this.name = name;
        this.manuf = manuf;
        this.path = path;
        setFlags(flags);
        setSysTag(sysTag);
        setEnums(enums);
        setTplIds(tplIds);
        setInDescs(inDescs);
        setOutDescs(outDescs);
        setPropDescs(propDescs);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * A non-null description from docDesc wins; otherwise the stored desc is returned.
     */
    public String getDesc() {
        if (docDesc != null && docDesc.getDesc() != null) {
            return docDesc.getDesc();
        } else {
            return desc;
        }
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Falls back to FoxService.IMAGE_DEFAULT_NODE while no icon is set.
     */
    public Image getIcon() {
        if (image == null) {
            return FoxService.IMAGE_DEFAULT_NODE;
        } else {
            return image;
        }
    }

    public void setIcon(Image icon) {
        this.image = icon;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * A non-null name from docDesc wins over the stored name.
     */
    public String getName() {
        if (docDesc != null && docDesc.getName() != null) {
            return docDesc.getName();
        } else {
            return name;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getManuf() {
        return manuf;
    }

    public void setManuf(String manuf) {
        this.manuf = manuf;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Returns own input descriptors followed by every template's input descriptors.
     */
    public List<FoxEventDesc> getInDescs() {
        List<FoxEventDesc> allInDescs = new LinkedList<FoxEventDesc>();
        if (this.inDescs != null) {
            for (FoxEventDesc desc : this.inDescs) {
                FoxEventDesc locDesc = desc;
                if (docDesc != null) {
                    String name = docDesc.getInName(desc.getKey());
                    // With docDesc present, a copy is made so the shared original is never
                    // changed. The copy takes docDesc's name for the key when there is one, else
                    // the original name.
                    locDesc = new FoxEventDesc(name == null ? desc.getName() : name, desc.getKey(),
                            desc.getValueDescs(), desc.getVisib(), desc.getPrio(), desc.getFlags());
                    // The copy's description comes only from docDesc, even when that lookup gives
                    // null.
                    locDesc.setDesc(docDesc.getInDesc(desc.getKey()));
                    locDesc.setCategory(desc.getCategory());
                }
                allInDescs.add(locDesc);
            }
        }
        if (getTemplateDescs() != null) {
            for (FoxTemplateDesc td : getTemplateDescs()) {
                if (td.getInDescs() != null) {
                    for (FoxEventDesc desc : td.getInDescs()) {
                        FoxEventDesc locDesc = desc;
                        if (docDesc != null) {
                            String name = docDesc.getInName(desc.getKey());
                            locDesc = new FoxEventDesc(name == null ? desc.getName() : name, desc.getKey(),
                                    desc.getValueDescs(), desc.getVisib(), desc.getPrio(), desc.getFlags());
                            locDesc.setDesc(docDesc.getInDesc(desc.getKey()));
                            locDesc.setCategory(desc.getCategory());
                        }
                        allInDescs.add(locDesc);
                    }
                }
            }
        }
        // An empty merge yields null, not an empty list, so callers must check for null.
        if (allInDescs.size() == 0) {
            return null;
        } else {
            return allInDescs;
        }
    }

    public void setInDescs(List<FoxEventDesc> inDescs) {
        this.inDescs = inDescs;
    }

    /**
     * Mirrors getInDescs, using the out-name and out-description lookups of docDesc.
     */
    public List<FoxEventDesc> getOutDescs() {
        List<FoxEventDesc> allOutDescs = new LinkedList<FoxEventDesc>();
        if (this.outDescs != null) {
            for (FoxEventDesc desc : this.outDescs) {
                FoxEventDesc locDesc = desc;
                if (docDesc != null) {
                    String name = docDesc.getOutName(desc.getKey());
                    locDesc = new FoxEventDesc(name == null ? desc.getName() : name, desc.getKey(),
                            desc.getValueDescs(), desc.getVisib(), desc.getPrio(), desc.getFlags());
                    locDesc.setDesc(docDesc.getOutDesc(desc.getKey()));
                    locDesc.setCategory(desc.getCategory());
                }
                allOutDescs.add(locDesc);
            }
        }
        if (getTemplateDescs() != null) {
            for (FoxTemplateDesc td : getTemplateDescs()) {
                if (td.getOutDescs() != null) {
                    for (FoxEventDesc desc : td.getOutDescs()) {
                        FoxEventDesc locDesc = desc;
                        if (docDesc != null) {
                            String name = docDesc.getOutName(desc.getKey());
                            locDesc = new FoxEventDesc(name == null ? desc.getName() : name, desc.getKey(),
                                    desc.getValueDescs(), desc.getVisib(), desc.getPrio(), desc.getFlags());
                            locDesc.setDesc(docDesc.getOutDesc(desc.getKey()));
                            locDesc.setCategory(desc.getCategory());
                        }
                        allOutDescs.add(locDesc);
                    }
                }
            }
        }
        if (allOutDescs.size() == 0) {
            return null;
        } else {
            return allOutDescs;
        }
    }

    public void setOutDescs(List<FoxEventDesc> outDescs) {
        this.outDescs = outDescs;
    }

    /**
     * Merges own and template property descriptors. docDesc lookups are keyed by the key of each
     * descriptor's value descriptor.
     */
    public List<FoxPropertyDesc> getPropDescs() {
        List<FoxPropertyDesc> allPropDescs = new LinkedList<FoxPropertyDesc>();
        if (this.propDescs != null) {
            for (FoxPropertyDesc desc : this.propDescs) {
                FoxPropertyDesc locDesc = desc;
                if (docDesc != null) {
                    // Builds a new descriptor that copies flags, value descriptor, visibility and
                    // category, with the name and description taken from docDesc.
                    locDesc = new FoxPropertyDesc();
                    locDesc.setFlags(desc.getFlags());
                    String name = docDesc.getPropName(desc.getValueDesc().getKey());
                    locDesc.setName(name == null ? desc.getName() : name);
                    locDesc.setDesc(docDesc.getPropDesc(desc.getValueDesc().getKey()));
                    locDesc.setValueDesc(desc.getValueDesc());
                    locDesc.setVisib(desc.getVisib());
                    locDesc.setCategory(desc.getCategory());
                }
                allPropDescs.add(locDesc);
            }
        }
        if (getTemplateDescs() != null) {
            for (FoxTemplateDesc td : getTemplateDescs()) {
                if (td.getPropDescs() != null) {
                    for (FoxPropertyDesc desc : td.getPropDescs()) {
                        FoxPropertyDesc locDesc = desc;
                        if (docDesc != null) {
                            locDesc = new FoxPropertyDesc();
                            locDesc.setFlags(desc.getFlags());
                            String name = docDesc.getPropName(desc.getValueDesc().getKey());
                            locDesc.setName(name == null ? desc.getName() : name);
                            locDesc.setDesc(docDesc.getPropDesc(desc.getValueDesc().getKey()));
                            locDesc.setValueDesc(desc.getValueDesc());
                            locDesc.setVisib(desc.getVisib());
                            locDesc.setCategory(desc.getCategory());
                        }
                        allPropDescs.add(locDesc);
                    }
                }
            }
        }
        if (allPropDescs.size() == 0) {
            return null;
        } else {
            return allPropDescs;
        }
    }

    public void setPropDescs(List<FoxPropertyDesc> propDescs) {
        this.propDescs = propDescs;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getSysTag() {
        return sysTag;
    }

    public void setSysTag(String sysTag) {
        this.sysTag = sysTag;
    }

    public List<FoxEnumeration> getEnums() {
        return enums;
    }

    public void setEnums(List<FoxEnumeration> enums) {
        this.enums = enums;
    }

    /**
     * Splits data on "," and then each entry on "=". For "min=0,enum=Mode" the entry "enum=Mode"
     * gives the key "Mode", whose enumeration is returned. Returns null when data is null or
     * nothing matches.
     */
    public FoxEnumeration getEnumByData(String data) {
        if (data != null) {
            String[] entries = data.split(",");
            if (entries != null) {
                for (String s : entries) {
                    String[] valset = s.split("=");
                    // Only entries with exactly two parts qualify, so "enum=a=b" is skipped.
                    if (valset != null && valset.length == 2 && "enum".equals(valset[0])) {
                        String enumKey = valset[1];
                        if (this.enums != null && !this.enums.isEmpty()) {
                            for (FoxEnumeration e : enums) {
                                if (e.getName().equals(enumKey)) {
                                    return e;
                                }
                            }
                        }
                        // Template enums are searched only after the node's own enums have no
                        // match for this key.
                        if (this.tplDescs != null && !this.tplDescs.isEmpty()) {
                            for (FoxTemplateDesc td : tplDescs) {
                                if (td.getEnums() != null) {
                                    for (FoxEnumeration e : td.getEnums()) {
                                        if (e.getName().equals(enumKey)) {
                                            return e;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public List<FoxTemplateDesc> getTemplateDescs() {
        return tplDescs;
    }

    public void setTemplateDescs(List<FoxTemplateDesc> tplDescs) {
        this.tplDescs = tplDescs;
    }

    public List<String> getTplIds() {
        return tplIds;
    }

    public void setTplIds(List<String> tplIds) {
        this.tplIds = tplIds;
    }

    public DocNodeDesc getDocDesc() {
        return docDesc;
    }

    /**
     * The getters rebuild their lists on every call, so the new docDesc shows up in their next
     * results.
     */
    public void setDocDesc(DocNodeDesc docDesc) {
        this.docDesc = docDesc;
    }

}
