// Stand-in for the maker's unpublished language bean: an id and the recognition provider settings.
package com.fenrorex.universal.entity.language;

public class Language {
    private int id;
    private Recognition recognition;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Recognition getRecognition() {
        return recognition;
    }

    public void setRecognition(Recognition recognition) {
        this.recognition = recognition;
    }

    @Override
    public String toString() {
        return "Language(id=" + id + ", recognition=" + recognition + ")";
    }

    public static class Recognition {
        private int provider;
        private String language;

        public int getProvider() {
            return provider;
        }

        public void setProvider(int provider) {
            this.provider = provider;
        }

        public String getLanguage() {
            return language;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        @Override
        public String toString() {
            return "Recognition(provider=" + provider + ", language=" + language + ")";
        }
    }
}
