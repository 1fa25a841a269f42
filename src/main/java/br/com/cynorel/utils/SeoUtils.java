/*
 * Builds listing URLs by joining a fixed path, slug text and the numeric id with hyphens.
 * writeRelease slugifies the title, while writeSale maps the category code through getUrlCategory;
 * both then add the neighborhood and city through sanitize. All methods are static and share only
 * the strips pattern.
 */
package br.com.cynorel.utils;

import android.text.TextUtils;

import br.com.cynorel.content.model.ForSale;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Classe do SEO.
 */
public class SeoUtils {
    private static final String strips = "[~|`|!|@|#|$|%|^|&|*|(|)|_|=|+|[|{|]}|\\|||;|:|\"|'|&#8216;|&#8217;|&#8220;|&#8221;|&#8211;|&#8212;\u00e2\u20ac\u201d|\u00e2\u20ac\u201c|,|<|.|>|/|?]";

    /**
     * The title goes to sanitize without a check and must be non-null. For example, "Edifício
     * Sol", neighborhood "Centro", a null city and id 42 end in
     * lancamentos/edificio-sol-centro-42.
     */
    public static String writeRelease(String city, String neighborhood, String title, long id) {
        StringBuilder url = new StringBuilder()
                .append("http://imoveis.example/lancamentos/")
                .append(sanitize(title));
        // Null or empty parts are skipped along with their hyphen.
        if (!TextUtils.isEmpty(neighborhood))
            url.append("-" + sanitize(neighborhood));
        if (!TextUtils.isEmpty(city))
            url.append("-" + sanitize(city));
        url.append("-" + id);

        return url.toString();
    }

    /**
     * Any entity other than ForSale.ENTITY gets the rental path. For example, ForSale.ENTITY with
     * neighborhood "Centro", no city, category 16 and id 7 ends in imoveis-prontos/casa-centro-7.
     */
    public static String writeSale(int entity, String city, String neighborhood, Integer category, long id) {
        StringBuilder url = new StringBuilder()
                .append("http://imoveis.example/")
                .append(entity == ForSale.ENTITY ? "imoveis-prontos/" : "alugueis/")
                .append(getUrlCategory(category));
        if (!TextUtils.isEmpty(neighborhood))
            url.append("-" + sanitize(neighborhood));
        if (!TextUtils.isEmpty(city))
            url.append("-" + sanitize(city));
        url.append("-" + id);
        return url.toString();
    }

    /**
     * Codes are single powers of two. A null code, a combination such as 3 or any unlisted code
     * gives the generic imovel.
     */
    private static String getUrlCategory(Integer category) {
        String urlCategory = "imovel";
        if (category == null)
            return urlCategory;
        switch (category) {
            case 1:
                urlCategory = "apartamento";
                break;
            case 2:
                urlCategory = "cobertura";
                break;
            case 4:
                urlCategory = "kitnet";
                break;
            case 8:
                urlCategory = "flat";
                break;
            case 16:
                urlCategory = "casa";
                break;
            case 32:
                urlCategory = "terreno";
                break;
            case 64:
                urlCategory = "comercial-loja-ponto";
                break;
            case 128:
                urlCategory = "escritorio-sala-conjunto";
                break;
            case 256:
                urlCategory = "predio-galpao-armazem";
                break;
            case 512:
                urlCategory = "hotel-pousada-resort";
                break;
            case 1024:
                urlCategory = "rural-chacara-fazenda";
                break;
            case 2048:
                urlCategory = "vaga-de-garagem";
                break;
            default:
                urlCategory = "imovel";
        }
        return urlCategory;
    }

    private static String sanitize(String str) {
        // NFD splits each accented letter into a base letter and a combining mark, and the
        // non-ASCII filter drops the mark. So "São Paulo" becomes "sao-paulo" before the strips
        // pattern removes its characters.
        return Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("[^\\x00-\\x7F]", "").toLowerCase(Locale.ROOT).replace(' ', '-').replaceAll(strips, "");
    }
}
