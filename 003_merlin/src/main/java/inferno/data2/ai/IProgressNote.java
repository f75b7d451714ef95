package inferno.data2.ai;

import inferno.sim.KB;

/** Keeps track of the last change in progress for an agent */
public interface IProgressNote
{
    /**
     * Shared constants that ignore the previous note: one always reports progress, the other
     * never.
     */
    public static final IProgressNote PROGRESSING = new IProgressNote() {
        @Override
        public boolean isMakingProgress(KB kb, Object src,
                IProgressNote prevProgress)
        {
            return true;
        }
    }, NOT_PROGRESSING = new IProgressNote() {
        @Override
        public boolean isMakingProgress(KB kb, Object src,
                IProgressNote prevProgress)
        {
            return false;
        }
    };

    /**
     * Returns whether the specified object has made a substantial amount of
     * progress compared to its previous {@link IProgressNote}, if applicable
     */
    public boolean isMakingProgress(KB kb, Object src,
            IProgressNote prevProgress);
}
