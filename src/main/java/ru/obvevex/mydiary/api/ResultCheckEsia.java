/*
 * Carries four boolean flags named for ESIA login, ESIA-only login, the new interface and
 * advertising. All of them default to false until set, and the getters mix the get and is
 * prefixes.
 */
package ru.obvevex.mydiary.api;

public class ResultCheckEsia extends Result {

    private boolean isAdvertising;
    private boolean isEsia;
    private boolean isNewInterface;
    private boolean esiaOnly;
    
    public boolean getEsia() {
        return isEsia;
    }

    public void setEsia(boolean esia) {
        isEsia = esia;
    }

    public boolean isEsiaOnly() {
        return esiaOnly;
    }
    
    public void setEsiaOnly(boolean esiaOnly) {
        this.esiaOnly = esiaOnly;
    }
    
    public boolean getNewInterface() {
        return isNewInterface;
    }
    
    public void setNewInterface(boolean newInterface) {
        isNewInterface = newInterface;
    }

    public boolean isAdvertising() {
        return isAdvertising;
    }

    public void setAdvertising(boolean advertising) {
        isAdvertising = advertising;
    }
}
