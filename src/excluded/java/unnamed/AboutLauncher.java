// Library role of unnamed.AboutLauncher (a consumer callback that no app code calls), moved out of the build unchanged.
    @Override
    public void applyTo(Object object) {
        // Throws ClassCastException unless the object is a ContextConsumer.
        final ContextConsumer scrollPreference = (ContextConsumer) object;
        scrollPreference.accept(context);
    }
