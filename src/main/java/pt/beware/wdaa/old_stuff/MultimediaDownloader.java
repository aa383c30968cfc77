package pt.beware.wdaa.old_stuff;

import android.support.annotation.Nullable;

import com.renleren.common.utils.FileDownloader;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.NetworkingUtils;
import com.renleren.common.utils.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects absolute media URLs and hands the missing ones to FileDownloader in one batch. Each file
 * is stored under the app's multimedia folder with the last segment of its URL as name, which is
 * where Configuration.convertUrlListToPathList looks for it.
 */
public class MultimediaDownloader {

    private static final String TAG = "MultimediaDownloader";

    private final Set<String> urls = new LinkedHashSet<>();

    /**
     * Null and blank URLs are ignored, and a URL added twice is downloaded once.
     */
    public void addURL(@Nullable String url) {
        if (url != null && !url.trim().isEmpty()) urls.add(url.trim());
    }

    /**
     * Starts the downloads of the files not on disk yet. Returns at once; the files arrive in the
     * background.
     */
    public void download() {
        List<FileDownloader.Download> downloads = new ArrayList<>();
        for (String url : urls) {
            File file = ResourceUtils.getFullPath(NetworkingUtils.getLastSegmentOfURL(url));
            if (file != null && file.length() == 0) {
                downloads.add(new FileDownloader.Download(url.replace(" ", "%20"), file));
            }
        }
        Log.i(TAG, "Requesting " + downloads.size() + " of " + urls.size() + " files.");
        if (!downloads.isEmpty()) FileDownloader.downloadFiles(downloads);
    }
}
