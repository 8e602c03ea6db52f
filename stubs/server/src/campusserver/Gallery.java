/*
 * Replacement campus server, galleries and their pictures: the galleries of data/gallery.json,
 * and the picture files of data/image that the TBL and IRS screens download by file id.
 */
package campusserver;

import static campusserver.CampusServer.data;
import static campusserver.CampusServer.route;

public final class Gallery {
    static void register() throws Exception {
        route("/app/gallery", r -> CampusServer.items(data("gallery").getJSONArray("galleries")));
        for (String path : new String[] {"/ImageServer/file.serv", "/Irs/file.serv", "/irs/file.serv", "/app/file.serv"}) {
            route(path, r -> image(r.param("fileID")));
        }
        route("/tblapi/tbl/download", r -> image(r.param("file")));
    }

    private static CampusServer.Reply image(String name) throws Exception {
        return CampusServer.file(CampusServer.DATA.resolve("image").resolve(name));
    }
}
