package ru.pelraro.ui.attachmentsgallery;

import ru.pelraro.util.immerse.ImmerseEffect;

/**
 * Has an immersive-viewing effect for its content.
 */
public interface ImmerseProvider {

    ImmerseEffect getImmerseEffect();
}
