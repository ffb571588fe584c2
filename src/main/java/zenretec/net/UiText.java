/*
 * Translates fixed English interface strings to Malay when the saved language setting is ms, and
 * otherwise hands the English text back. A static table built once at class load supplies the
 * pairs. Every lookup rereads the setting, so a language change applies on the next call. Text
 * with no entry comes back unchanged in either language.
 */
package zenretec.net;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

final class UiText {
    /**
     * Keyed by the exact English text, including symbols such as the play triangle and the middle
     * dot, so any change to a caller's English string silently loses its translation.
     */
    private static final Map<String, String> MS = new HashMap<>();

    static {
        // Each row is an English and Malay pair; a repeated English key would keep the later row's
        // value.
        String[][] text = {
                {"Settings", "Tetapan"}, {"Home", "Utama"}, {"Search", "Carian"},
                {"Live TV", "TV Langsung"}, {"Movies", "Filem"}, {"Series", "Siri"},
                {"My List", "Senarai Saya"}, {"Account", "Akaun"}, {"App", "Aplikasi"},
                {"Video Size", "Saiz Video"}, {"Player", "Pemain"}, {"Stream Type", "Jenis Strim"},
                {"Update Contents", "Muat Semula Kandungan"}, {"Parental Control", "Kawalan Ibu Bapa"},
                {"App Update", "Kemas Kini App"}, {"Backup & Restore", "Sandaran & Pemulihan"},
                {"Remote Control", "Alat Kawalan Jauh"}, {"Language", "Bahasa"}, {"Support", "Bantuan"},
                {"Other Settings", "Tetapan Lain"}, {"Sign Out", "Log Keluar"}, {"Log out", "Log keluar"},
                {"Log In", "Log Masuk"}, {"Welcome", "Selamat Datang"}, {"Log in to your account", "Log masuk ke akaun anda"},
                {"Username", "Nama pengguna"}, {"Password", "Kata laluan"}, {"Subscribe", "Langganan"},
                {"Playlist", "Senarai Akaun"}, {"Supported providers", "Penyedia disokong"},
                {"Automatic", "Automatik"}, {"Player Settings", "Tetapan Pemain"},
                {"Choose your preferred player.", "Pilih pemain pilihan anda."},
                {"Open-source licenses", "Lesen sumber terbuka"}, {"Back to Log In", "Kembali ke Log Masuk"},
                {"+ Add account", "+ Tambah akaun"}, {"Refresh", "Muat Semula"},
                {"Subscription", "Langganan"}, {"Clear Image Cache", "Kosongkan Cache Gambar"},
                {"About & Licenses", "Maklumat & Lesen"}, {"Fit", "Muat"}, {"Fill / crop", "Penuhi / potong"},
                {"Stretch", "Regang"}, {"Auto", "Auto"}, {"Choose a season", "Pilih musim"},
                {"No episodes available.", "Tiada episod tersedia."}, {"No saved titles yet.", "Tiada tajuk disimpan."},
                {"Loading saved accounts\u2026", "Memuatkan akaun tersimpan\u2026"}, {"English", "Bahasa Inggeris"},
                {"Malay", "Bahasa Melayu"}, {"Back", "Kembali"}, {"Save", "Simpan"},
                {"Cancel", "Batal"}, {"Rename", "Tukar nama"}, {"Remove", "Buang"},
                {"Play", "Main"}, {"\u25b6 Play", "\u25b6 Main"}, {"\u2661 My List", "\u2661 Senarai Saya"}
        };
        for (String[] pair : text) MS.put(pair[0], pair[1]);
        // Compound labels joined with a middle dot are stored whole, so each must match the
        // caller's full string rather than being translated piece by piece.
        MS.put("Movies \u00b7 Recently Added", "Filem \u00b7 Baru Ditambah");
        MS.put("Movies \u00b7 Astro First", "Filem \u00b7 Astro First");
        MS.put("Movies \u00b7 Hollywood", "Filem \u00b7 Hollywood");
        MS.put("Movies \u00b7 Bollywood", "Filem \u00b7 Bollywood");
        MS.put("Series \u00b7 Recently Added", "Siri \u00b7 Baru Ditambah");
        MS.put("Series \u00b7 Malaysia", "Siri \u00b7 Malaysia");
        MS.put("Series \u00b7 All Series", "Siri \u00b7 Semua Siri");
        MS.put("Live On", "Saluran Anda");
        MS.put("Director", "Pengarah");
        MS.put("Release date", "Tarikh tayangan");
        MS.put("Runtime", "Tempoh");
        MS.put("Genre", "Genre");
        MS.put("Cast", "Pelakon");
    }

    static String t(Context context, String english) {
        // A missing preference falls back to en, so English is the default; any value other than
        // ms also means English.
        boolean malay = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("language", "en").equals("ms");
        if (!malay) return english;
        String translated = MS.get(english);
        // Unmapped text is returned as given rather than null, so callers can pass any string.
        return translated == null ? english : translated;
    }
}
