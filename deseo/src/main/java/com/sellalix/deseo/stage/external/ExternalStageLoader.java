/*
 * Collects the stage classes that ServiceLoader providers contribute for one StageType and returns
 * them keyed by lowercase name. StageType calls it once per constant, on that constant's first
 * name lookup. Each provider for the requested type is validated before it is added, so the
 * duplicate-name check sees every earlier entry. A provider reporting a null stage type fails the
 * load for every requested type.
 */
package com.sellalix.deseo.stage.external;

import com.sellalix.deseo.stage.Stage;
import com.sellalix.deseo.stage.StageType;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

public class ExternalStageLoader {

    private ExternalStageLoader() {}

    public static Map<String, Class<? extends Stage>> load(StageType stageType) {
        Map<String, Class<? extends Stage>> toReturn = new HashMap<>();
        // Each call makes a new ServiceLoader, so providers are instantiated again for every stage
        // type that loads.
        for (ExternalStageProvider provider : ServiceLoader.load(ExternalStageProvider.class)) {
            StageType st = provider.stageType();
            if (st == stageType) {
                validateProvider(provider, stageType, toReturn);
                String stageName = provider.name();
                assert stageName != null;
                assert !stageName.isEmpty();
                toReturn.put(stageName.toLowerCase(), provider.representingClass());
            } else {
                // The requested type is never null, so a null stage type always lands here and is
                // rejected.
                if (st == null) {
                    throw newIllegalArgumentExc("has a null stage type", provider);
                }
            }
        }
        return toReturn;
    }

    private static void validateProvider(ExternalStageProvider provider, StageType stageType,
                                         Map<String, Class<? extends Stage>> previousExtStages) {
        if (provider.representingClass() == null) {
            throw newIllegalArgumentExc("has a null representing class", provider);
        }
        String name = provider.name();
        if (name == null) {
            throw newIllegalArgumentExc("has a null name", provider);
        }
        if (name.isEmpty()) {
            throw newIllegalArgumentExc("has an empty name", provider);
        }
        // The comparison is case-insensitive: "Tcp" after "tcp" counts as a reuse.
        if (previousExtStages.containsKey(name.toLowerCase())) {
            String message = String.format(
                    "There are at least two %s external stages called '%s'", stageType, name);
            throw newIllegalArgumentExc("incorrectly reuses an stage name. " + message,
                    provider);
        }
    }

    private static IllegalArgumentException newIllegalArgumentExc(String message, ExternalStageProvider provider) {
        return new IllegalArgumentException(String.format(
                "External stage provider '%s' %s.", provider.getClass().getSimpleName(), message));
    }

}
