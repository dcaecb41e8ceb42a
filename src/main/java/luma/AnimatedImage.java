package luma;

/** The strips LumaCanvas loads as animated; everything is in SimpleImageLayer. */
final class AnimatedImage extends SimpleImageLayer {
}
