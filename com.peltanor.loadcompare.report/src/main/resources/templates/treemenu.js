// Tree menu of the report: a click on the menu heading shows or hides the list of sections.
document.addEventListener("DOMContentLoaded", function () {
    var heading = document.getElementById("menu-heading");
    var list = document.getElementById("menu-list");
    if (heading && list) {
        heading.addEventListener("click", function () {
            list.style.display = list.style.display === "none" ? "" : "none";
        });
    }
});
