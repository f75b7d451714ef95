package merlin.actions;

import java.util.function.BiConsumer;

import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * A very basic implementation of {@link MerlinOp}, which uses a {@link BiConsumer}
 * that can be supplied via ctor.
 */
public class MerlinOpImpl extends AMerlinOp {
    /**
     * Implementation of {@link MerlinOp#run(MerlinApp, MerlinData)}
     */
    public final BiConsumer<MerlinApp, MerlinData> impl;

    /**
     * @param impl what to do for {@link #run(MerlinApp, MerlinData)}
     */
    public MerlinOpImpl(BiConsumer<MerlinApp, MerlinData> impl) {
        // The consumer is not checked here; a null value fails only when run is called.
        this.impl = impl;
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        impl.accept(app, md);
    }

}
