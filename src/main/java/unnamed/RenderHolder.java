package unnamed;

public final class RenderHolder {
   public FrameRenderer renderer;
}
