/*
 * Pairs a column header's file text with its translation from Intl.intl; toString returns the file
 * text, so written headers stay untranslated.
 */
package inferno.sim;

import merlin.Intl;

public class WriterIntl {
    public static class ColHeader {
        public final String fileStr;
        public final String intlStr;
        
        public ColHeader(String fileStr) {
            this.fileStr = fileStr;
            this.intlStr = Intl.intl(fileStr);
        }
        
        public String toString() {
            return this.fileStr;
        }
    }
    
    public static ColHeader intl(String fileStr) {
        return new ColHeader(fileStr);
    }
}
