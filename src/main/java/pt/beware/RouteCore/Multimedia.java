/*
 * Maps category names such as gallery or audios to lists of file names or URLs, and round-trips
 * through Gson JSON. It filters names by extension with the regex patterns declared here and
 * collects them across many owners exposed through the Contains interface. Names resolve either to
 * remote URLs, by prefixing the core's base multimedia URL, or to local files through Utils.
 * Entries in the audios category are treated as localization keys and translated before
 * resolution.
 */
package pt.beware.RouteCore;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.NetworkingUtils;
import com.renleren.common.utils.ResourceUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections4.Transformer;

import pt.beware.common.Localization;

public class Multimedia extends HashMap<String, ArrayList<String>> implements Serializable {

    private static final String TAG = CodeUtils.getTag(Multimedia.class);

    /**
     * The extension must be 3 or 4 letters or digits at the very end, so a.mp3 and a.jpeg match
     * but a.js does not.
     */
    public static final Pattern FILE_MATCHER = Pattern.compile(".*\\.([a-zA-Z0-9]{3,4}+)");

    public static final String image_exts =
            "jpg"
            + "|jpeg"
            + "|gif"
            + "|bmp"
            + "|png";

    /**
     * Each matcher must match the whole name and ignores case, so photo.JPG counts as an image but
     * photo.jpg?x=1 does not.
     */
    public static final Pattern IMAGE_MATCHER = Pattern.compile(String.format(".*\\.(%s)", image_exts), Pattern.CASE_INSENSITIVE);

    public static final String video_exts =
            "mp4";

    public static final Pattern VIDEO_MATCHER = Pattern.compile(String.format(".*\\.(%s)", video_exts), Pattern.CASE_INSENSITIVE);

    public static final String audio_exts =
            "mp3";

    public static final Pattern AUDIO_MATCHER = Pattern.compile(String.format(".*\\.(%s)", audio_exts), Pattern.CASE_INSENSITIVE);
    public static final Pattern IMAGE_VIDEO_MATCHER = Pattern.compile(String.format(".*\\.(%s|%s)", image_exts, video_exts), Pattern.CASE_INSENSITIVE);
    public static final Pattern AUDIO_VIDEO_MATCHER = Pattern.compile(String.format(".*\\.(%s|%s)", audio_exts, video_exts), Pattern.CASE_INSENSITIVE);
    public static final Pattern IMAGE_AUDIO_MATCHER = Pattern.compile(String.format(".*\\.(%s|%s)", image_exts, audio_exts), Pattern.CASE_INSENSITIVE);
    public static final Pattern IMAGE_AUDIO_VIDEO_MATCHER = Pattern.compile(String.format(".*\\.(%s|%s|%s)", image_exts, audio_exts, video_exts), Pattern.CASE_INSENSITIVE);

    public static final String kAUDIOS = "audios";

    public static final String kGALLERY = "gallery";

    /**
     * Unions file names from one owner and any number of owner collections. A null pattern falls
     * back to every name containing a dot. The result is a HashSet, so duplicates across owners
     * collapse and order is lost.
     */
    public static Set<String> GetAllFiles(@Nullable Pattern pattern, Contains javaBeanChild, Iterable<? extends Contains>... javaBeanChilds) {
        Set<String> allFiles = new HashSet<>();

        if (pattern != null) {
            allFiles.addAll(javaBeanChild.getMultimedia().getAllFileNames(pattern));
        } else {
            allFiles.addAll(javaBeanChild.getMultimedia().getAllFileNames());
        }

        if (pattern != null) {
            for (Iterable<? extends Contains> things : javaBeanChilds) {
                for (Contains thing : things) {
                    allFiles.addAll(thing.getMultimedia().getAllFileNames(pattern));
                }
            }
        } else {
            for (Iterable<? extends Contains> things : javaBeanChilds) {
                for (Contains thing : things) {
                    allFiles.addAll(thing.getMultimedia().getAllFileNames());
                }
            }
        }

        return allFiles;
    }

    /**
     * Same union, but keeps only names whose local file is missing. Here a null pattern accepts
     * every name, even one without a dot.
     */
    public static Set<String> GetAllNonExistentFiles(Pattern pattern, Contains javaBeanChild, Iterable<? extends Contains>... javaBeanChilds) {
        Set<String> allFiles = new HashSet<>();

        allFiles.addAll(javaBeanChild.getMultimedia().getAllFileNamesOfNonExistingFiles(pattern));

        for (Iterable<? extends Contains> things : javaBeanChilds) {
            for (Contains thing : things) {
                allFiles.addAll(thing.getMultimedia().getAllFileNamesOfNonExistingFiles(pattern));
            }
        }

        return allFiles;
    }

    @Nullable
    static String wrapWithBaseUrl(@Nullable String string) {
        // Null stays null, and names starting with http (including https) are returned unchanged.
        // Anything else, such as a.jpg, becomes the core's base multimedia URL followed by a.jpg.
        return string == null ? null : (string.startsWith("http")) ? string : RouteCore.getCore().getAnyBaseMultimediaUrl() + string;
    }

    @NonNull
    private ArrayList<String> wrapWithBaseUrl(@Nullable ArrayList<String> strings) {
        // A missing category yields a new empty list, so callers never get null.
        return strings==null ? new ArrayList<String>() : CFListUtils.map(strings, new Transformer<String, String>() {
            @Override
            public String transform(String s) {
                return wrapWithBaseUrl(s);
            }
        });
    }

    @Nullable
    public String getFirstGalleryUrl() {
        return CFListUtils.first(getGalleryUrls());
    }

    /**
     * Filled on the first call; the same list object is returned on every later call.
     */
    ArrayList<String> cachedGalleryUrls = null;
    public ArrayList<String> getGalleryUrls() {
        if (cachedGalleryUrls==null) {
            cachedGalleryUrls = getUrls(Multimedia.kGALLERY);
        }
        return cachedGalleryUrls;
    }

    @NonNull
    public ArrayList<String> getUrls(String category) {
        return wrapWithBaseUrl((ArrayList<String>) get(category));
    }

    private static Multimedia FromJSON(String json) {
        return (Multimedia)new Gson().fromJson(json, Multimedia.class);
    }

    /**
     * Null input, empty input, the text null, and JSON that Gson fails to read all give an empty
     * map, so callers always receive an object.
     */
    @NonNull
    public static Multimedia createMultimediaObject(String multimedia) {
        Multimedia multimediaO;
        if (multimedia==null || multimedia.isEmpty() || "null".equals(multimedia)) {
            multimediaO = new Multimedia();
        } else {
            try {
                multimediaO = Multimedia.FromJSON(multimedia);
            } catch (Exception e) {
                Log.e(TAG, ""+e.getMessage(), e);
                multimediaO = new Multimedia();
            }

        }
        return multimediaO;
    }

    /**
     * Collects names containing a dot from every category, skipping null lists and null entries. A
     * name already taken from an earlier category is not added again. Order follows HashMap
     * iteration over categories, then list order within each category.
     */
    public ArrayList<String> getAllFileNames() {
        ArrayList<String> result = new ArrayList<>();

        Set<String> hash = new HashSet<>();

        for (Entry<String, ArrayList<String>> categ : this.entrySet()) {
            if (categ.getValue() == null) continue;
            for (String s : categ.getValue()) {
                if (s == null) continue;
                if (!s.contains(".")) continue;
                if (hash.contains(s)) continue;    // não repetir ficheiros em categorias diferentes

                hash.add(s);
                result.add(s);
            }
        }

        return result;
    }

    public ArrayList<String> getAllFileNames(Pattern p) {
        // A null pattern falls back to the dot-only filter above; otherwise a name must fully
        // match the pattern.
        if (p == null) return getAllFileNames();

        ArrayList<String> result = new ArrayList<>();

        Set<String> hash = new HashSet<>();

        for (Entry<String, ArrayList<String>> categ : this.entrySet()) {
            if (categ.getValue() == null) continue;

            for (String s : categ.getValue()) {

                if (s == null) continue;

                if (!p.matcher(s).matches()) continue;

                if (hash.contains(s)) continue;    // não repetir ficheiros em categorias diferentes

                hash.add(s);
                result.add(s);
            }
        }

        return result;
    }

    public Set<String> getAllFileNamesOfNonExistingFiles(@Nullable Pattern pattern) {
        Set<String> result = new HashSet<>();

        for (Entry<String, ArrayList<String>> categ : this.entrySet()) {
            if (categ.getValue() == null) continue;
            for (String s : categ.getValue()) {
                if (s == null) continue;
                if (pattern!=null && !pattern.matcher(s).matches()) continue;
                // Names are checked as stored, without the Localization and machinify steps that
                // getFiles applies.
                if (Utils.getFullPath(s).exists()) continue;    // o ficheiro já existe. skip

                result.add(s);
            }
        }

        return result;
    }
    /**
     * toString yields the regex alternation of the type's extensions, so IMAGE gives
     * jpg|jpeg|gif|bmp|png and plugs straight into the matcher patterns.
     */
    public enum Type {
        IMAGE, AUDIO, VIDEO;

        @Override
        public String toString() {
            String ext;
            switch (this) {
                case IMAGE:
                    ext = image_exts;
                    break;
                case AUDIO:
                    ext = audio_exts;
                    break;
                case VIDEO:
                    ext = video_exts;
                    break;
                default:
                    throw new UnsupportedOperationException("uh?");
            }
            return ext;
        }
    }

    /**
     * Picks the prebuilt matcher for the exact combination present, so IMAGE plus AUDIO gives
     * IMAGE_AUDIO_MATCHER. An empty set returns null. GetAllFiles and getAllFileNames treat null
     * as any name with a dot, and GetAllNonExistentFiles treats it as any name at all.
     */
    @Nullable
    public static Pattern getPatternForTypes(@NonNull EnumSet<Type> types) {
        Pattern pattern;
        boolean audio  = types.contains(Multimedia.Type.AUDIO);
        boolean image  = types.contains(Multimedia.Type.IMAGE);
        boolean video  = types.contains(Multimedia.Type.VIDEO);

        if (image) {
            if (video) {
                if (audio) {
                    pattern = IMAGE_AUDIO_VIDEO_MATCHER;
                } else {
                    pattern = IMAGE_VIDEO_MATCHER;
                }
            } else {
                if (audio) {
                    pattern = IMAGE_AUDIO_MATCHER;
                } else {
                    pattern = IMAGE_MATCHER;
                }
            }
        } else {
            if (video) {
                if (audio) {
                    pattern = AUDIO_VIDEO_MATCHER;
                } else {
                    pattern = VIDEO_MATCHER;
                }
            } else {
                if (audio) {
                    pattern = AUDIO_MATCHER;
                } else {
                    pattern = null;
                }
            }
        }
        return pattern;
    }

    public ArrayList<String> getAllImages() {
        return getAllFileNames(IMAGE_MATCHER);
    }

    public ArrayList<String> getAllAudios() {
        return getAllFileNames(AUDIO_MATCHER);
    }

    /**
     * Returns null when the category is missing, empty, or starts with a null entry. In audios,
     * the first entry is translated before machinify; in other categories it goes straight to
     * machinify.
     */
    @Nullable
    public String getFirst(String category) {
        ArrayList<String> multimedia = get(category);
        if (multimedia != null && !multimedia.isEmpty()) {
            String filename = multimedia.get(0);
            if (filename != null) {

                if (kAUDIOS.equals(category)) {
                    filename = Localization.t(filename);
                }

                filename = Utils.machinify(filename);
                return filename;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Nullable
    public File getFirstFile(String category) {
        String filename = getFirst(category);
        return filename != null ? Utils.getFullPath(filename) : null;
    }

    /**
     * Wraps the processed name, so an audio URL is built from the translated name rather than the
     * stored one.
     */
    @Nullable
    public String getFirstUrl(String category) {
        String filename = getFirst(category);
        return filename != null ? wrapWithBaseUrl(filename) : null;
    }



    /**
     * Produces the JSON text that createMultimediaObject parses back.
     */
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public interface Contains {
        Multimedia getMultimedia();
    }

    /**
     * Resolves every non-null entry of a category to a local File, translating audio names first.
     * A missing category gives an empty list, and the files are returned whether or not they
     * exist.
     */
    @NonNull
    public List<File> getFiles(String category) {
        boolean isAudios = kAUDIOS.equals(category);

        ArrayList<File> result = new ArrayList<>();

        List<String> list = get(category);

        if (list != null) {
            for (String filename : list) {
                if (filename == null) continue;

                if (isAudios) {
                    filename = Localization.t(filename);
                }

                filename = Utils.machinify(filename);

                result.add(Utils.getFullPath(filename));
            }
        }

        return result;
    }

    /**
     * Keeps only the last URL segment and resolves it with ResourceUtils rather than Utils. A null
     * list throws NullPointerException in the loop.
     */
    public static ArrayList<File> convertUrlListToPathList(ArrayList<String> multimediaUrls) {
        ArrayList<File> paths = new ArrayList<>();
        for (String mm : multimediaUrls) {
            paths.add(ResourceUtils.getFullPath(NetworkingUtils.getLastSegmentOfURL(mm)));
        }
        return paths;
    }

    /**
     * Same last-segment reduction, without resolving a path.
     */
    public static ArrayList<String> convertUrlListToFilenameList(ArrayList<String> urls) {
        ArrayList<String> filenames = new ArrayList<>();
        for (String url : urls) {
            filenames.add(NetworkingUtils.getLastSegmentOfURL(url));
        }
        return filenames;
    }


}
