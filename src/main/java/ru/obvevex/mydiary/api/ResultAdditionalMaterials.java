/*
 * Holds the result of an additional-materials request: lists of AdditionalMaterial grouped under
 * integer keys, or a kind string instead. Both fields stay null until they are set.
 */
package ru.obvevex.mydiary.api;

import java.util.List;
import java.util.Map;

import ru.obvevex.mydiary.api.data.AdditionalMaterial;

public class ResultAdditionalMaterials extends Result {

    private Map<Integer, List<AdditionalMaterial>> materials;
    private String kind;

    public Map<Integer, List<AdditionalMaterial>> getMaterials() {
        return materials;
    }

    public void setMaterials(Map<Integer, List<AdditionalMaterial>> materials) {
        this.materials = materials;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }
}
