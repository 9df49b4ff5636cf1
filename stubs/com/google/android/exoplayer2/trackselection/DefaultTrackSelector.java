// Stand-in for ExoPlayer 2's DefaultTrackSelector: only renderer disabling is kept (the player
// stand-in then leaves the video out).
package com.google.android.exoplayer2.trackselection;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class DefaultTrackSelector {
    private Parameters parameters = new ParametersBuilder().build();

    public DefaultTrackSelector() {
    }

    public DefaultTrackSelector(Context context) {
    }

    public Parameters getParameters() {
        return parameters;
    }

    /**
     * There is no null check and no new track selection here; the player sees a change only when
     * it next opens an item or sets a surface.
     */
    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public static final class Parameters {
        private final Set<Integer> disabledRenderers;

        Parameters(Set<Integer> disabledRenderers) {
            this.disabledRenderers = disabledRenderers;
        }

        public boolean getRendererDisabled(int rendererIndex) {
            return disabledRenderers.contains(rendererIndex);
        }
    }

    public static final class ParametersBuilder {
        private final Set<Integer> disabledRenderers = new HashSet<>();

        public ParametersBuilder() {
        }

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            if (disabled) disabledRenderers.add(rendererIndex);
            else disabledRenderers.remove(rendererIndex);
            return this;
        }

        public Parameters build() {
            return new Parameters(new HashSet<>(disabledRenderers));
        }
    }
}
