/*
 * Keeps a chosen index into a range of labels that a subclass defines. The default index also
 * stands for free text that matched no label. A selection is made by index, by index plus text, or
 * by looking a label up, and getLabel returns the stored text at the default index and the
 * subclass label at any other index.
 */
package com.lanteza.meter;

abstract class ChoiceSelector
{
    
    private String text;
    private int index;
    
    /**
     * This calls the abstract getDefaultIndex before subclass fields are initialised, so a
     * subclass must answer it without relying on its own instance state.
     */
    ChoiceSelector() {
        index = getDefaultIndex();
    }
    
    abstract int getDefaultIndex();
    
    abstract int getMinIndex();
    
    abstract int getMaxIndex();
    
    abstract String getLabelAt(int index);
    
    String getLabel() {
        // At the default index this yields the free text, which is null until some text has been
        // stored.
        return index == getDefaultIndex() ? text : getLabelAt(index);
    }
    
    String getValue() {
        return getLabel();
    }
    
    int getIndex() {
        return index;
    }
    
    int getLabelLength() {
        String label = getLabel();
        return label != null ? label.length() : 0;
    }
    
    String getText() {
        return text;
    }
    
    void setSelection(int index, String text) {
        this.index = index;
        // Text is kept only at the default index; any other index clears it, since that index's
        // label comes from getLabelAt.
        this.text = index != getDefaultIndex() ? null : text;
    }
    
    void setIndex(int index) {
        this.index = index;
        text = null;
    }
    
    void selectByLabel(String label) {
        int defaultIndex = getDefaultIndex();
        int index = defaultIndex;
        // An empty label skips the scan and is stored as free text at the default index. Example:
        // with labels A, B and C at indexes 1 to 3 and default 0, "B" selects index 2 and clears
        // the text, while "D" selects 0 and keeps "D" as text.
        if (label.length() > 0) {
            int i = getMinIndex();
            int max = getMaxIndex();
            while (i <= max) {
                if (label.equals(getLabelAt(i))) {
                    index = i;
                    break;
                }
                i++;
            }
        }
        // labels that match no choice are kept as free text
        if (index == defaultIndex) {
            text = label;
            this.index = index;
            return;
        }
        text = null;
        this.index = index;
    }
    
    /**
     * The four localize methods only delegate to the index and text accessors above.
     */
    int getLocalizeId() {
        return getIndex();
    }
    
    String getLocalizeStr() {
        return getText();
    }
    
    void setLocalizeId(int index) {
        setIndex(index);
    }
    
    void setLocalized(int index, String text) {
        setSelection(index, text);
    }
    
}
