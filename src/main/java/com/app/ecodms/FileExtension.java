/*
 * Holds four strings that describe one file type: a display name, an internal name, an extension
 * and a filter. Each has a setter and a getter with no checks, so each value stays null until it
 * is set.
 */
package com.app.ecodms;

public class FileExtension {

    private String Name;
    private String internalName;
    private String extension;
    private String filter;

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
   
    public String getName() {
        return this.Name;
    }

    public String getInternalName() {
        return this.internalName;
    }

    public String getExtension() {
        return this.extension;
    }

    public String getFilter() {
        return this.filter;
    }
    
}
