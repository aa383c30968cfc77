/*
 * Builds the home screen's experience rows from points, events and routes that carry experience
 * ids. Content is gathered once through getAllContentsCached on a single-thread executor and kept
 * in the static allRoutesExp list. getExperienceRows then drops events that are not valid and
 * walks the configured experience types that are active at the given hour. For each such type,
 * processExperiences fills a row by taking shuffled content round-robin across the type's
 * experiences. One set of already-used content is shared by all rows of a pass. openExperience
 * sends a chosen item to its detail screen.
 */
package pt.beware.wdaa.concierge.Utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import junit.framework.Assert;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.Transformer;

import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RouteCore.HasExperiences;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.home.MainExpCustomAdapter.AdapterRow;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Configuration.Experience;
import pt.beware.wdaa.services.Configuration.ExperienceType;
import pt.beware.wdaa.services.EventFacade;
import pt.beware.wdaa.util.TimeUtils;

/**
 * Utility holder whose state is all static: the loaded content list, a per-type experience cache
 * and a serial executor that runs loading and row building one task at a time.
 */
public final class ExperienceUtils {
    private static final String TAG = CodeUtils.getTag(ExperienceUtils.class);
    /**
     * Written only by the load task in getAllContentsCached; while it is null or empty, the next
     * call schedules a fresh load.
     */
    public static List<ExperienceContent<? extends HasExperiences>> allRoutesExp;
    /**
     * Keyed by experience type id and filled on first request by getExperiencesForTypeCached;
     * nothing in this class removes entries, so the configuration is read once per type.
     */
    private static SparseArray<List<Experience>> experiencesList = new SparseArray<>();
    /**
     * One worker thread, so queued load and row tasks run strictly in submission order, and a row
     * task queued after a load sees the list that load stored.
     */
    private static Executor mSerialExecutor = Executors.newSingleThreadExecutor();

    /**
     * Keeps objects whose experience list is non-empty; the three content getters use it to skip
     * content tagged with no experience.
     */
    public static final Predicate<HasExperiences> HAS_EXPERIENCES_PREDICATE = new Predicate<HasExperiences>() {
        @Override public boolean evaluate (HasExperiences object) {
            return !object.getExperiences().isEmpty();
        }
    };

    /**
     * Only the hour of day of each parsed time is used, so minutes are ignored. A begin or end
     * that is null or fails to parse makes the type inactive. Example: begin hour 8, end hour 12,
     * hour 12 gives false.
     */
    public static boolean isExperienceActive(ExperienceType experienceType, int hour) {
        final Calendar begin = parseExperienceDate(experienceType.beginHour());
        final Calendar end = parseExperienceDate(experienceType.endHour());
        if (begin != null && end != null) {
            final int beginHour = begin.get(Calendar.HOUR_OF_DAY);
            final int endHour = end.get(Calendar.HOUR_OF_DAY);
            return isExperienceActive(hour, beginHour, endHour);
        } else {
            return false;
        }
    }

    /**
     * A window whose end is before its begin runs past midnight. Example: begin 20, end 2 is
     * active for hours 20 to 23 and 0 to 1. The end hour is exclusive.
     */
    public static boolean isExperienceActive (int hour, int beginHour, int endHour) {
        // Example of the plain case: begin 9, end 17 is true for 9 through 16 and false for 17.
        if (beginHour < endHour) return beginHour <= hour && endHour > hour;
        // The end wraps past midnight; an end of 0 means midnight. Equal hours are never active.
        return beginHour != endHour && (beginHour <= hour || endHour > hour);
    }

    /**
     * One shared formatter used by parseExperienceDate; its pattern comes from Constants.
     */
    public static SimpleDateFormat df = new SimpleDateFormat(Constants.EXP_DATE_PATTERN, Locale.US);
    static {
        // Set to the default zone, the same zone Calendar.getInstance uses below, so HOUR_OF_DAY
        // reads back the hour written in the string.
        df.setTimeZone(TimeZone.getDefault());
    }
    /**
     * Returns null for a null string or a parse failure (after logging a warning);
     * isExperienceActive treats null as inactive.
     */
    @Nullable private static Calendar parseExperienceDate(@Nullable String d) {
        if (d == null) return null;
        try {
            Calendar instance = Calendar.getInstance();
            instance.setTime(df.parse(d));
            return instance;
        } catch (ParseException e) {
            Log.w(TAG, e);
            return null;
        }
    }


    /**
     * Builds a fresh list in a fixed order, points first, then events, then collections; this
     * becomes the cached order that filterValid keeps.
     */
    public static List<ExperienceContent<? extends HasExperiences>> getAllExperiences () {
        final List<ExperienceContent<? extends HasExperiences>> col = new ArrayList<>();
        col.addAll(getPointExperiences());
        col.addAll(getEventExperiences());
        col.addAll(getCollectionExperiences());
        return col;
    }

    public static Collection<PointExperience> getPointExperiences() {
        // Points come from both the places and the collection-places sections before the predicate
        // filters them.
        final List<Point> pointsOfAppSection = Utils.getPointsOfAppSection(Route.AppSectionCode.PLACES, Route.AppSectionCode.COLLECTIONS_PLACES);
        final Collection<Point> placesWithExp = CollectionUtils.select(pointsOfAppSection, HAS_EXPERIENCES_PREDICATE);
        // Each selected point is wrapped as a PointExperience; the two other getters follow the
        // same select-then-wrap steps with their own transformers.
        return CollectionUtils.collect(placesWithExp, PointExperience.TRANSFORMER);
    }

    public static Collection<CollectionExperience> getCollectionExperiences() {
        final Collection<Route> col = CollectionUtils.select(RouteCore.getValidRoutesForLanguage(), HAS_EXPERIENCES_PREDICATE);
        return CollectionUtils.collect(col, CollectionExperience.TRANSFORMER);
    }

    public static Collection<EventExperience> getEventExperiences() {
        final Collection<Event> col = CollectionUtils.select(EventFacade.getAll(), HAS_EXPERIENCES_PREDICATE);
        return CollectionUtils.collect(col, EventExperience.TRANSFORMER);
    }

    /**
     * Chooses the screen by the wrapper's subclass, not by the wrapped object. Collections and
     * events start an intent directly, points go through a builder that starts itself. A plain
     * ExperienceContent or any other subclass throws a RuntimeException.
     */
    public static void openExperience (Context ctx, ExperienceContent<? extends HasExperiences> e) {
        final HasExperiences content = e.getContent();

        if (e instanceof CollectionExperience) {
            ctx.startActivity(Router.getCollectionDetailIntent(ctx, ((Route) content)));
        } else if (e instanceof EventExperience) {
            ctx.startActivity(Router.getEventDetailIntent(ctx, ((Event) content)));
        } else if (e instanceof PointExperience) {
            Router.getPlaceDetailIntentBuilder(ctx).point(((Point) content)).start();
        } else {
            throw new RuntimeException("Bleh");
        }
    }

    /**
     * Returns rows in the configured main order of types, at most one row per active type, each
     * capped at ten entries; types with nothing new to show are left out.
     */
    public static ArrayList<AdapterRow> initExperiences(List<ExperienceContent<? extends HasExperiences>> allExperiences, int currentHour) {

        List<ExperienceType> experiencesType = Configuration.getConfiguration().getMainOrderTypesExperiences();
        Log.d("HOME", "Experiences type size: " + experiencesType.size());

        Log.d("HOME", "Para Hora " + currentHour);
        // Only event content can be rejected here, since the base isValid accepts everything.
        final List<ExperienceContent<? extends HasExperiences>> FILTERED = ExperienceContent.filterValid(allExperiences, currentHour);

        int rowSize = 10;
        final ArrayList<AdapterRow> rows = new ArrayList<>();

        // Shared by all types in this pass, so content placed in an earlier type's row is skipped
        // by later types; earlier types in the configured order get first pick.
        final HashSet<ExperienceContent> addedPoints = new HashSet<>();

        for (ExperienceType t : experiencesType) {

            if (!isExperienceActive(t, currentHour)) continue;

            final ExpRow row = processExperiences(t, addedPoints, FILTERED, rowSize);
            if (row != null) rows.add(row);
        }
        return rows;
    }

    /**
     * Returns every content tagged with at least one of the type's experience ids, with no hour
     * check, no cap and no removal of content used elsewhere. Example: type experiences 3 and 7;
     * content tagged 7 and 9 is kept, content tagged only 1 is dropped.
     */
    public static Collection<ExperienceContent<? extends HasExperiences>> allContentsForExperienceType
            (List<ExperienceContent<? extends HasExperiences>> allContents, int experienceTypeID) {
        final List<Experience> experiences = getExperiencesForTypeCached(experienceTypeID);
        // Reduces the type's experiences to their ids so each content's own id list can be
        // compared with containsAny.
        final Collection<Integer> target = CollectionUtils.collect(experiences, new Transformer<Experience, Integer>() {
            @Override public Integer transform (Experience input) {
                return input.getId();
            }
        });
        return CollectionUtils.select(allContents, new Predicate<ExperienceContent<? extends HasExperiences>>() {
            @Override public boolean evaluate (ExperienceContent<? extends HasExperiences> object) {
                return CollectionUtils.containsAny(object.getContent().getExperiences(), target);
            }
        });
    }

    /**
     * Fills one row for a type and marks its picks in addedContents, which the caller shares
     * across types. allContentsCounts is summed before picking, so content tagged with two of the
     * type's experiences counts twice. It also counts content already used by earlier rows.
     * Returns null when no entry was added.
     */
    public static ExpRow processExperiences(ExperienceType expType, Set<ExperienceContent> addedContents, List<ExperienceContent<? extends HasExperiences>> contentList, int rowSize) {

        final int expTypeId = expType.getID();
        final List<Experience> experiences = getExperiencesForTypeCached(expTypeId);
        Log.d("HOME", "Experiences we have for type: " + expTypeId + " is: " + experiences.size());

        // The lists built here are fresh, which matters because the loop below empties them with
        // remove(0).
        final SparseArray<List<ExperienceContent<? extends HasExperiences>>> pointsForExperience = sortContentsForEachExperience(contentList, experiences);
        int allContentsCounts = 0;
        for (int i = 0; i < pointsForExperience.size(); i++) {
            allContentsCounts += pointsForExperience.valueAt(i).size();
        }

        // Copies the cached list, so shuffling and iterator removal leave the cache from
        // getExperiencesForTypeCached untouched.
        final List<Experience> ee = new ArrayList<>(experiences);
        Collections.shuffle(ee);
        final ArrayList<ExperienceEntry<? extends HasExperiences>> row = new ArrayList<>();

        // Round-robin over the shuffled experiences, taking one content from each until the row is full
        while (row.size() < rowSize && !ee.isEmpty()) {
            // Example with rowSize 10, experience A holding 3 items and B holding 20, none used
            // before: passes take A1 B1, A2 B2, A3 B3. The next pass removes the empty A and takes
            // B4. B alone then fills to ten, giving 3 from A and 7 from B.
            for (Iterator<Experience> iterator = ee.iterator(); iterator.hasNext() && row.size() < rowSize; ) {
                final Experience experience = iterator.next();
                final List<ExperienceContent<? extends HasExperiences>> pts = pointsForExperience.get(experience.getId());
                // sortContentsForEachExperience stores a list for every experience id, so every id
                // still in ee has one.
                Assert.assertNotNull("Point list shouldn't be null", pts);
                // Removing a drained experience lets the outer loop end once every list is empty,
                // even when the row never reaches rowSize.
                if (pts.isEmpty()) {
                    iterator.remove();
                } else {
                    // The front item is taken off the shuffled list either way. Content already
                    // used by this or an earlier row is dropped without adding, so that experience
                    // contributes nothing on this pass.
                    final ExperienceContent<? extends HasExperiences> p = pts.remove(0);
                    if (!addedContents.contains(p)) {
                        row.add(new ExperienceEntry(experience, p));
                        addedContents.add(p);
                    }
                }
            }
        }

        // A null row is how initExperiences knows to leave the type out.
        return row.isEmpty() ? null : new ExpRow(expType, row, allContentsCounts);
    }

    /**
     * A non-null list from the configuration, empty included, is stored and returned on every
     * later call for that id. The returned list is the cached object itself, so callers must copy
     * it before changing it.
     */
    public static List<Experience> getExperiencesForTypeCached(int expTypeId) {
        List<Experience> experiences = experiencesList.get(expTypeId);
        if (experiences == null) {
            experiences = Configuration.getConfiguration().getMainExperiencesByTypes(expTypeId);
            experiencesList.put(expTypeId, experiences);
        }
        return experiences;
    }

    /**
     * For each experience, builds a new shuffled list of the content whose own ids include that
     * experience's id. The same content can appear under several experiences. If two experiences
     * share an id, the later put replaces the earlier list.
     */
    @NonNull public static SparseArray<List<ExperienceContent<? extends HasExperiences>>> sortContentsForEachExperience (List<ExperienceContent<? extends HasExperiences>> contentList, List<Experience> experiences) {
        final SparseArray<List<ExperienceContent<? extends HasExperiences>>> pointsForExperience = new SparseArray<>(experiences.size());
        for (final Experience experience : experiences) {
            final int experienceId = experience.getId();
            // ListUtils.select returns a new list, so shuffling and later removals don't affect
            // contentList.
            final List<ExperienceContent<? extends HasExperiences>> pts = ListUtils.select(contentList, new Predicate<ExperienceContent<? extends HasExperiences>>() {
                @Override public boolean evaluate (ExperienceContent object) {
                    return object.getContent().getExperiences().contains(experienceId);
                }
            });
            Collections.shuffle(pts);
            pointsForExperience.put(experienceId, pts);
        }
        return pointsForExperience;
    }

    /**
     * Only Event instances are checked; any other point is valid. An event with both dates set is
     * kept when TimeUtils.daysDiff from now to its start date is below 2, e.g. 1 is kept and 2 is
     * dropped. An event missing either date is kept.
     */
    private static boolean validatePoint(Point e) {
        if (e instanceof Event) {
            final Event point = (Event) e;
            Log.d(TAG, "Validating content: " + e.getName());
            if (point.getStartDate() != null && point.getEndDate() != null) {
                Calendar end = point.getStartDate();
                final int diff = TimeUtils.daysDiff(Calendar.getInstance(), end);
                Log.d(TAG, "Days diff: " + diff);
                return diff < 2;
            }
        }
        return true;
    }

    /**
     * Set once when the class loads. validatePoint measures against the current time instead.
     */
    public static Calendar nowCal = Calendar.getInstance();
    static {
        nowCal.setTimeZone(TimeZone.getDefault());
    }

    /**
     * One adapter row: the type's name, image and id, the chosen entries and the content total
     * from processExperiences. Equality and hash use all five fields.
     */
    public static class ExpRow implements AdapterRow {
        private final ArrayList<ExperienceEntry<? extends HasExperiences>> experiences;
        private final String mainExperienceName;
        private final String imageURL;
        private final int experienceTypeId;
        private final int allContentsCounts;

        @Override
        public ArrayList<ExperienceEntry<? extends HasExperiences>> getExperiences() {
            return experiences;
        }

        @Override
        public String getMainExperienceName() {
            return mainExperienceName;
        }

        @Override
        public int getExperienceTypeId() {
            return experienceTypeId;
        }

        @Override
        public int getAllContentsCounts() {
            return allContentsCounts;
        }

        @Override
        public String getImageURL() {
            return imageURL;
        }

        /**
         * Stores the entry list reference as given and copies name, image url and id out of the
         * type at construction.
         */
        public ExpRow(ExperienceType et, ArrayList<ExperienceEntry<? extends HasExperiences>> experiences, int allContentsCounts) {
            this.experiences = experiences;
            this.mainExperienceName = et.getName();
            this.imageURL = et.imageURL();
            this.experienceTypeId = et.getID();
            this.allContentsCounts = allContentsCounts;
        }

        @Override
        public String toString () {
            return "ExperienceUtils.ExpRow(experiences=" + this.getExperiences() + ", mainExperienceName=" + this.getMainExperienceName() + ", experienceTypeId=" + this.getExperienceTypeId() + ", allContentsCounts=" + this.getAllContentsCounts() + ", imageURL=" + this.getImageURL() + ")";
        }

        /**
         * equals asks the other object's canEqual, so a subclass can refuse equality with a plain
         * ExpRow.
         */
        protected boolean canEqual (Object other) {
            return other instanceof ExpRow;
        }

        @Override
        public int hashCode () {
            // Combines the same five fields equals compares, using 59 as multiplier and 43 for a
            // null field, so equal rows get equal hashes.
            int PRIME = 59;
            int result = 1;
            Object $experiences = this.getExperiences();
            result = result * PRIME + ($experiences == null ? 43 : $experiences.hashCode());
            Object $mainExperienceName = this.getMainExperienceName();
            result = result * PRIME + ($mainExperienceName == null ? 43 : $mainExperienceName.hashCode());
            result = result * PRIME + this.getExperienceTypeId();
            result = result * PRIME + this.getAllContentsCounts();
            Object $imageURL = this.getImageURL();
            result = result * PRIME + ($imageURL == null ? 43 : $imageURL.hashCode());
            return result;
        }

        @Override
        public boolean equals (Object o) {
            if (o == this) return true;
            if (!(o instanceof ExpRow)) return false;
            final ExpRow other = (ExpRow) o;
            if (!other.canEqual(this)) return false;
            final Object this$experiences = this.getExperiences();
            final Object other$experiences = other.getExperiences();
            if (this$experiences == null ? other$experiences != null : !this$experiences.equals(other$experiences))
                return false;
            final Object this$mainExperienceName = this.getMainExperienceName();
            final Object other$mainExperienceName = other.getMainExperienceName();
            if (this$mainExperienceName == null ? other$mainExperienceName != null : !this$mainExperienceName.equals(other$mainExperienceName))
                return false;
            if (this.getExperienceTypeId() != other.getExperienceTypeId()) return false;
            if (this.getAllContentsCounts() != other.getAllContentsCounts()) return false;
            final Object this$imageURL = this.getImageURL();
            final Object other$imageURL = other.getImageURL();
            return this$imageURL == null ? other$imageURL == null : this$imageURL.equals(other$imageURL);
        }
    }

    /**
     * Pairs one experience's id and name with one content wrapper. Equality and hash follow the
     * content only, so entries for the same content under different experiences are equal.
     */
    public static class ExperienceEntry<T extends HasExperiences> {
        private int experienceID;
        private String experienceName;
        private ExperienceContent<T> content;
        private final AtomicReference<Object> imageUrl = new AtomicReference<>();
        private String baseUrl;

        public ExperienceEntry(Experience e, ExperienceContent<T> c) {
            this(e.getId(), e.getName(), c);
        }

        /**
         * The multimedia base url is read from Registry once, when the entry is built.
         */
        public ExperienceEntry(int experienceID, String experienceName, ExperienceContent<T> c) {
            this.experienceID = experienceID;
            this.experienceName = experienceName;
            content = c;
            this.baseUrl = Registry.getBaseMultimediaUrl();
        }


        public int getExperienceID() {
            return experienceID;
        }

        public String getExperienceName() {
            return experienceName;
        }

        public ExperienceContent<T> getContent() {
            return content;
        }

        public boolean isEvent() {
            return content instanceof EventExperience;
        }

        public boolean isCollection() {
            return content instanceof CollectionExperience;
        }

        @Override
        public int hashCode() {
            // Delegates to the wrapper, so an entry needs non-null content before it is hashed or
            // compared.
            return content.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ExperienceEntry that = (ExperienceEntry) o;

            return content.equals(that.content);
        }

        // Lazily caches the gallery url; the reference itself marks a missing url
        public String getImageUrl() {
            Object ref = imageUrl.get();
            if (ref == null) {
                // The second read under the lock means getFirstGalleryUrl runs at most once per
                // entry, even when several threads find the reference empty at the same time.
                synchronized (imageUrl) {
                    ref = imageUrl.get();
                    if (ref == null) {
                        final String s = content.getContent().getFirstGalleryUrl();
                        ref = s == null ? imageUrl : s;
                        imageUrl.set(ref);
                    }
                }
            }
            // Maps the sentinel back to null, so a content with no gallery url is also looked up
            // only once.
            return ref == imageUrl ? null : (String) ref;
        }
    }

    /**
     * Wraps one piece of content. Equality compares only the wrapped object, so wrappers of equal
     * objects are equal even across subclasses; the addedContents set relies on this to spot
     * repeats.
     */
    public static class ExperienceContent<T extends HasExperiences> {
        T content;

        /**
         * Returns a new list in the input order, holding the items valid for the hour.
         */
        public static List<ExperienceContent<? extends HasExperiences>> filterValid (List<ExperienceContent<? extends HasExperiences>> c, final int hour) {
            return ListUtils.select(c, new Predicate<ExperienceContent<? extends HasExperiences>>() {
                @Override public boolean evaluate (ExperienceContent<? extends HasExperiences> object) {
                    return object.isValid(hour);
                }
            });
        }

        public ExperienceContent (T content) {this.content = content;}

        /**
         * Base rule: valid at every hour; the hour is ignored. EventExperience overrides it.
         */
        public boolean isValid(int hour) {
            return true;
        }

        public T getContent() {
            return content;
        }

        /**
         * Replacing the content changes equals and hashCode, which matters for any set already
         * holding this wrapper.
         */
        public void setContent(T content) {
            this.content = content;
        }

        @Override
        public String toString () {
            return "ExperienceUtils.ExperienceContent(content=" + this.getContent() + ")";
        }

        @Override
        public int hashCode () {
            int PRIME = 59;
            int result = 1;
            Object $content = this.getContent();
            result = result * PRIME + ($content == null ? 43 : $content.hashCode());
            return result;
        }

        @Override
        public boolean equals (Object o) {
            if (o == this) return true;
            if (!(o instanceof ExperienceContent)) return false;
            final ExperienceContent<?> other = (ExperienceContent<?>) o;
            if (!other.canEqual(this)) return false;
            final Object this$content = this.getContent();
            final Object other$content = other.getContent();
            return this$content == null ? other$content == null : this$content.equals(other$content);
        }

        protected boolean canEqual (Object other) {
            return other instanceof ExperienceContent;
        }
    }

    public static class CollectionExperience extends ExperienceContent<Route> {
        /**
         * Used by getCollectionExperiences to wrap each route that has experiences.
         */
        public static final Transformer<Route, CollectionExperience> TRANSFORMER = new Transformer<Route, CollectionExperience>() {
            @Override
            public CollectionExperience transform (Route input) {
                return new CollectionExperience(input);
            }
        };

        public CollectionExperience(Route content) {super(content);}


    }

    public static class PointExperience extends ExperienceContent<Point> {
        /**
         * Used by getPointExperiences to wrap each point that has experiences.
         */
        public static final Transformer<Point, PointExperience> TRANSFORMER = new Transformer<Point, PointExperience>() {
            @Override
            public PointExperience transform (Point input) {
                return new PointExperience(input);
            }
        };

        public PointExperience(Point point) {super(point);}
    }

    public static class EventExperience extends ExperienceContent<Event> {
        /**
         * Used by getEventExperiences to wrap each event that has experiences.
         */
        public static final Transformer<Event, EventExperience> TRANSFORMER = new Transformer<Event, EventExperience>() {
            @Override
            public EventExperience transform (Event input) {
                return new EventExperience(input);
            }
        };

        public EventExperience(Event content) {super(content);}

        @Override
        public boolean isValid(int hour) {
            return validatePoint(content);
        }
    }


    /**
     * Loads or reuses the content, then builds rows on the serial executor. onSuccess runs the
     * continuation only when the load succeeded; a failed or cancelled load passes through to the
     * returned task.
     */
    public static Task<ArrayList<AdapterRow>> getExperienceRows(final int hour) {
        return getAllContentsCached()
                .onSuccess(new Continuation<List<ExperienceContent<? extends HasExperiences>>, ArrayList<AdapterRow>>() {
                    @Override
                    public ArrayList<AdapterRow> then(Task<List<ExperienceContent<? extends HasExperiences>>> task) throws Exception {
                        return initExperiences(task.getResult(), hour);
                    }
                }, mSerialExecutor);
    }

    /**
     * After the load succeeds, filters the static allRoutesExp list on the serial executor with
     * allContentsForExperienceType.
     */
    public static Task<Collection<ExperienceContent<?>>> getContentsForType(final int experienceTypeId) {
        return getAllContentsCached()
                .onSuccess(new Continuation<List<ExperienceContent<? extends HasExperiences>>, Collection<ExperienceContent<? extends HasExperiences>>>() {
                    @Override
                    public Collection<ExperienceContent<? extends HasExperiences>> then(Task<List<ExperienceContent<? extends HasExperiences>>> task) throws Exception {
                        return allContentsForExperienceType(allRoutesExp, experienceTypeId);
                    }
                }, mSerialExecutor);
    }

    /**
     * A null or empty cache schedules a load that stores its result; otherwise returns an already
     * completed task holding the cached list. Since empty counts as not loaded, a source with no
     * experience content is loaded again on every call. Two calls made before the first load ends
     * each queue a load, and they run one after another.
     */
    public static Task<List<ExperienceContent<? extends HasExperiences>>> getAllContentsCached() {
        Task<List<ExperienceContent<? extends HasExperiences>>> task;
        if (CollectionUtils.isEmpty(allRoutesExp)) {
            Log.d(TAG, "Don't have experiences yet, get them");
            task = Task.call(new Callable<List<ExperienceContent<? extends HasExperiences>>>() {
                @Override
                public List<ExperienceContent<? extends HasExperiences>> call() throws Exception {
                    allRoutesExp = getAllExperiences();
                    return allRoutesExp;
                }
            }, mSerialExecutor);
        } else {
            Log.d(TAG, "Already have experiences sort");
            task = Task.forResult(allRoutesExp);
        }
        return task;
    }

}
