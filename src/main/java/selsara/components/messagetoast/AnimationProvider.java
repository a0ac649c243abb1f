/*
 * Keeps an ordered list of CustomTray animations added through the constructor or addAll, and
 * finds them by index or by predicate. findFirstWhere returns null when nothing matches. where
 * returns a new list that may be empty.
 */
package selsara.components.messagetoast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class AnimationProvider {

    private List<CustomTray> animationsList = new ArrayList<>();

    public AnimationProvider(CustomTray... animations) {
        Collections.addAll(animationsList, animations);
    }

    public void addAll(CustomTray... animations) {
        Collections.addAll(animationsList, animations);
    }

    /**
     * An out-of-range index throws IndexOutOfBoundsException from the backing ArrayList.
     */
    public CustomTray get(int index) {
        return animationsList.get(index);
    }

    public CustomTray findFirstWhere(Predicate<? super CustomTray> predicate) {
        return animationsList.stream().filter(predicate).findFirst().orElse(null);
    }

    public List<CustomTray> where(Predicate<? super CustomTray> predicate) {
        return animationsList.stream().filter(predicate)
                .collect(Collectors.toList());
    }
}
